/*
 * Schedules a one-off background job, id 1, that makes GpsService force a timer update. When the
 * job starts, it binds to GpsService, and the connection callback calls forceTimerUpdate, unbinds
 * and finishes the job with the parameters saved in onStartJob.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

@TargetApi(21)
public class TestJobService extends JobService {

    /**
     * Cancels job id 1, the only id scheduleJob uses; does nothing if the scheduler service is
     * unavailable.
     */
    public static void cancelJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.cancel(1);
        }
    }

    public static void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, TestJobService.class);
        // The job runs no sooner than 60 s and no later than 120 s after scheduling; scheduling id
        // 1 again replaces a job that is still pending.
        JobInfo.Builder builder = new JobInfo.Builder(1, serviceName)
                .setMinimumLatency(60 * 1000L)
                .setOverrideDeadline(60 * 1000L * 2);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            scheduler.schedule(builder.build());
        }
    }

    /**
     * Held from onStartJob until the connection callback passes it to jobFinished.
     */
    public JobParameters jobParams;

    public ServiceConnection gpsConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ((GpsService.LocalBinder) service).getService().forceTimerUpdate();
            // Unbinds right after the forced update, so the binding lasts only for this one call,
            // and ends the job.
            unbindService(gpsConnection);
            jobFinished(jobParams, false);
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public void bindGpsService() {
        bindService(new Intent(this, GpsService.class), gpsConnection,Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams = params;
        bindGpsService();
        // True tells the scheduler the work goes on after this method returns, until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped job is not rescheduled.
        return false;
    }
}
