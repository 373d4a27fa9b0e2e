// Stand-in for firebase-jobdispatcher's JobTrigger: when a job may run.
package com.firebase.jobdispatcher;

public interface JobTrigger {

    /** Run between windowStart and windowEnd seconds from scheduling. */
    final class ExecutionWindowTrigger implements JobTrigger {
        final int windowStart;
        final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }
    }
}
