// Stand-in for firebase-jobdispatcher's Driver: what carries out the scheduling of jobs.
package com.firebase.jobdispatcher;

public interface Driver {
    void schedule(Job job);
}
