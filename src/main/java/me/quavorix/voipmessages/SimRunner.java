/*
 * Wraps a call in a Runnable, chosen by classId, with a single argument cast to the type
 * the call needs.
 */
package me.quavorix.voipmessages;

import android.content.Context;

/** Runs a small background task, picked by classId. */
public final class SimRunner implements Runnable {
    private final int classId;
    private final Object arg;

    public SimRunner(Object arg, int classId) {
        this.classId = classId;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (classId) {
            case 0:
                // syncSoon passes the application context with classId 0; this clears the syncing
                // flag when finished.
                Sim.syncInBackground((Context) arg);
                return;
        }
    }
}
