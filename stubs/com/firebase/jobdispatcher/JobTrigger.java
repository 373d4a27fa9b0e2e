// Stand-in for firebase-jobdispatcher's JobTrigger: when a job may run.
package com.firebase.jobdispatcher;

public interface JobTrigger {

    /** Run windowStart seconds from scheduling. */
    final class ExecutionWindowTrigger implements JobTrigger {
        final int windowStart;

        ExecutionWindowTrigger(int windowStart) {
            this.windowStart = windowStart;
        }
    }
}
