/*
 * Wraps one of two calls in a Runnable, chosen by classId, with a single argument cast to the type
 * the call needs.
 */
package me.quavorix.voipmessages;

import android.content.Context;

/** Runs one of several small background tasks, picked by classId. */
public final class SimRunner implements Runnable {
    private final int classId;
    private final Object arg;

    public SimRunner(Object obj, int i) {
        this.classId = i;
        arg = obj;
    }

    @Override
    public final void run() {
        int i = this.classId;
        Object localArguments = arg;
        switch (i) {
            case 0:
                // syncSoon passes the application context with classId 0; this clears the syncing
                // flag when finished.
                Sim.syncInBackground((Context) localArguments);
                return;
        }
    }
}
