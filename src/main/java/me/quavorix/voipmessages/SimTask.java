/*
 * Wraps one of several tasks in a Runnable, chosen by kind, with two untyped arguments that each
 * case casts to what it needs. The cases mark a conversation read in the system tables, report
 * unsent messages, show an exception's message as a toast, or run a poll or relay job and then
 * end it. A wrong pairing of kind and arguments
 * fails with a ClassCastException when run is called.
 */
package me.quavorix.voipmessages;

import android.app.job.JobParameters;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Runs one of several small tasks, picked by kind. */
public final class SimTask implements Runnable {
    private final int kind;
    private final Object first;
    private final Object second;

    public SimTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * first holds the latch and second the context. Sets kind 3, which has no case of its own
     * and so falls to the default.
     */
    public SimTask(Context context, CountDownLatch countDownLatch) {
        this.kind = 3;
        this.second = context;
        this.first = countDownLatch;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Marks a conversation read in the system store.
                String contact = (String) first;
                Context context = (Context) second;
                try {
                    HashSet<String> numbers = new HashSet<>();
                    // Members go through Sim.dest so the thread is looked up by the same addresses
                    // the texts were sent to.
                    for (String m : Ui.members(contact)) numbers.add(Sim.dest(m));
                    // getOrCreateThreadId finds the thread for exactly this set of numbers,
                    // creating an empty one if there is none.
                    long threadId = Telephony.Threads.getOrCreateThreadId(context, numbers);
                    ContentValues d = new ContentValues();
                    d.put("read", 1);
                    d.put("seen", 1);
                    ContentResolver cr = context.getContentResolver();
                    // Only unread rows of that thread in both the SMS and MMS tables are updated.
                    cr.update(Telephony.Sms.CONTENT_URI, d,
                            "thread_id = ? AND read = 0",
                            new String[]{String.valueOf(threadId)});
                    cr.update(Telephony.Mms.CONTENT_URI, d,
                            "thread_id = ? AND read = 0",
                            new String[]{String.valueOf(threadId)});
                } catch (Exception e) {
                    // A failure is only logged; the app's own Store isn't touched here.
                    Log.w("Sim", "marking read in the message store failed", e);
                }
                return;
            }
            case 2: {
                List list = (List) first;
                Context context = (Context) second;
                if (!list.isEmpty())
                    Pdu.notifyUnsent(context, list);
                Sync.changed();
                return;
            }
            case 4: {
                ChatActivity activity = (ChatActivity) first;
                Exception exc = (Exception) second;
                Toast.makeText(activity, exc.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            case 6: {
                PollJob pollJob = (PollJob) first;
                JobParameters p = (JobParameters) second;
                // Whatever Sync.poll returns is passed to notifyNew before the job ends.
                Pdu.notifyNew(pollJob, Sync.poll(pollJob));
                // false tells the scheduler not to reschedule this job.
                pollJob.jobFinished(p, false);
                return;
            }
            default: {
                RelayJob relayJob = (RelayJob) first;
                JobParameters params = (JobParameters) second;
                Relay.sync(relayJob);
                relayJob.jobFinished(params, false);
                return;
            }
        }
    }
}
