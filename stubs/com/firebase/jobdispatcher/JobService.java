// Stand-in for firebase-jobdispatcher's JobService: the service a job runs in. The driver creates
// it in the app's context and starts the job; the service ends when the job is finished.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /** Called by the driver when the job's window opens. */
    void start(Context context, JobParameters job) {
        attachBaseContext(context);
        onCreate();
        if (!onStartJob(job)) {
            onDestroy();
        }
    }

    /** Rescheduling after a failure is not done here; the service is ended either way. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
