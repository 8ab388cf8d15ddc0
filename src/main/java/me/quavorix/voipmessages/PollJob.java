/*
 * Runs the poll as a scheduled job: a SimTask of kind 6 receives the job parameters on its own
 * thread.
 */
package me.quavorix.voipmessages;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The background poll, as a JobService. The work runs on its own thread.
 */
public final class PollJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(new SimTask(this, params, 6), "poll").start();
        // Returning true tells the scheduler the job keeps running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
