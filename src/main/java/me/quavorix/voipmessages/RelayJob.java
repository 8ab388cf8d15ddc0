/*
 * Runs Relay.sync for the job Relay.soon schedules, on a separate thread since the work includes
 * network I/O, and marks the job finished without rescheduling once the sync returns or throws.
 */
package me.quavorix.voipmessages;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs a relay sync on its own thread when the scheduler starts the job. */
public final class RelayJob extends JobService {
    static final int JOB_ID = 2;

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                Relay.sync(this);
            } finally {
                jobFinished(params, false);
            }
        }, "relay").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if it is stopped early.
        return true;
    }
}
