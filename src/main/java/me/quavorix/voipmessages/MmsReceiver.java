/*
 * Accepts only WAP push deliveries that carry a byte payload, and hands that payload to
 * Sim.notified on a new thread. The broadcast stays open until that handling ends.
 */
package me.quavorix.voipmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

/**
 * Receives WAP push deliveries (MMS notifications). The push payload is handed to
 * {@link Sim#notified} on a background thread while the broadcast is kept alive with goAsync().
 */
public final class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(intent.getAction())) return;
        byte[] data = intent.getByteArrayExtra("data");
        if (data == null) return;
        // Parse off the main thread; the pending result is finished once the push has been handled.
        final Context appContext = context.getApplicationContext();
        // goAsync lets onReceive return while the broadcast stays pending. The finally below calls
        // finish exactly once, even if Sim.notified throws.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    Sim.notified(appContext, data);
                } finally {
                    result.finish();
                }
            }
        }, "mms-push").start();
    }
}
