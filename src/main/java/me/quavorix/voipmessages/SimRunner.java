/*
 * Wraps a call in a Runnable, chosen by kind, with a single argument cast to the type
 * the call needs.
 */
package me.quavorix.voipmessages;

import android.content.Context;

/** Runs a small background task, picked by kind. */
public final class SimRunner implements Runnable {
    private final int kind;
    private final Object arg;

    public SimRunner(Object arg, int kind) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // syncSoon passes the application context with kind 0; this clears the syncing
                // flag when finished.
                Sim.syncInBackground((Context) arg);
                return;
        }
    }
}
