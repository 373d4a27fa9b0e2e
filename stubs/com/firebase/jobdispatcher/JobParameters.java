// Stand-in for firebase-jobdispatcher's JobParameters: identifies the job a JobService is running.
package com.firebase.jobdispatcher;

public interface JobParameters {
}
