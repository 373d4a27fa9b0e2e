// Stand-in for firebase-jobdispatcher's GooglePlayDriver: runs each job on the main Looper when its
// execution window opens, by creating its JobService in the app's context. Pending jobs live in
// process memory; constraints, lifetime and retries are not acted on.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.firebase.jobdispatcher.JobTrigger.ExecutionWindowTrigger;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver implements Driver {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<String, Runnable> pending = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void schedule(Job job) {
        synchronized (pending) {
            Runnable current = pending.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) {
                    return;
                }
                handler.removeCallbacks(current);
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (pending) {
                        pending.remove(job.tag, this);
                    }
                    start(job);
                }
            };
            pending.put(job.tag, run);
            handler.postDelayed(run, ((ExecutionWindowTrigger) job.trigger).windowStart * 1000L);
        }
    }

    private void start(Job job) {
        JobService service;
        try {
            service = job.service.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + job.service, e);
        }
        service.start(context, job);
    }
}
