/*
 * Schedules the background check: PollJob through JobScheduler every "pollMinutes" minutes of the
 * "settings" prefs (15 when unset) once any network is up, or cancels it when that is 0 ("Never").
 * A job already scheduled at the same interval is left alone, so opening the inbox does not
 * restart its period.
 */
package me.quavorix.voipmessages;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

abstract class Alarms {
    /** PollJob's job id; RelayJob has 2. */
    static final int JOB_ID = 1;

    static void schedule(Context context) {
        int minutes = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("pollMinutes", 15);
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        if (minutes <= 0) {
            jobs.cancel(JOB_ID);
            return;
        }
        // JobScheduler runs periodic jobs at most every 15 minutes, so 5 and 10 come out as 15.
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(minutes * 60_000L)
                .build();
        JobInfo now = jobs.getPendingJob(JOB_ID);
        if (now == null || now.getIntervalMillis() != job.getIntervalMillis()) jobs.schedule(job);
    }
}
