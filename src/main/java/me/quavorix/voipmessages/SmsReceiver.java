/*
 * Receives texts delivered to the default SMS app, turns the intent into SmsMessage parts, and
 * passes them with the subscription id to Sim.received on a new thread.
 */
package me.quavorix.voipmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;

// Receives texts delivered to the Rabbit's own SIM (only sent to the default texting app)
// and hands them to Sim on a background thread.
public final class SmsReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        // Only SMS_DELIVER_ACTION is handled.
        if (!Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) return;
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0 || msgs[0] == null) return;
        // -1 when the intent carries no subscription extra.
        int subId = intent.getIntExtra("subscription", SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        final Context app = context.getApplicationContext();
        // goAsync keeps the broadcast alive off the main thread, and finish() in the finally
        // always releases it, even if Sim.received throws.
        final PendingResult result = goAsync();
        new Thread(() -> {
            try { Sim.received(app, msgs, subId); }
            finally { result.finish(); }
        }, "sms-in").start();
    }
}
