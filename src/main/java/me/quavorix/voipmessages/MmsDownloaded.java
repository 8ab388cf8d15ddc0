/*
 * Lets the broadcast's work run after onReceive returns. Only the application context, the result
 * code and the pending-result handle are passed to the worker, which runs Sim.downloaded and then
 * finishes the pending result.
 */
package me.quavorix.voipmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 Hands the broadcast, with its result code, to an "mms-in" worker thread;
 goAsync() keeps the broadcast alive while the thread runs.
 */
public final class MmsDownloaded extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        // Read before goAsync(), which detaches the pending result from this receiver; afterwards
        // getResultCode would no longer report the broadcast's code.
        int resultCode = getResultCode();
        BroadcastReceiver.PendingResult result = goAsync();
        new Thread(() -> {
            try { Sim.downloaded(appContext, intent, resultCode); }
            finally { result.finish(); }
        }, "mms-in").start();
    }
}
