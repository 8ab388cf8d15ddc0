/*
 * Sends a one-off text through the SIM from an intent: the contact comes from the data URI via
 * SendToActivity.contact and the trimmed body from EXTRA_TEXT. A blank body or empty contact sends
 * nothing, and no outcome callback is passed.
 */
package me.quavorix.voipmessages;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Sends a quick reply: the intent's EXTRA_TEXT goes through the SIM to the
 * contact named by its data URI.
 */
public final class RespondService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getData() != null) {
            String body = intent.getStringExtra(Intent.EXTRA_TEXT);
            String target = SendToActivity.contact(intent.getData());
            if (body != null && !body.trim().isEmpty() && !target.isEmpty()) {
                Sender.send(this, "sim", target, body.trim(), new ArrayList<>(), null);
            }
        }
        // stopSelf(startId) stops only if no later start is pending, and START_NOT_STICKY keeps
        // the system from restarting the service.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
