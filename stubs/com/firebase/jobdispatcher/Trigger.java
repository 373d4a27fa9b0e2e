// Stand-in for firebase-jobdispatcher's Trigger: factory of job triggers.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        return new JobTrigger.ExecutionWindowTrigger(windowStart);
    }
}
