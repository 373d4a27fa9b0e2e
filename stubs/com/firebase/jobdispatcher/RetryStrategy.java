// Stand-in for firebase-jobdispatcher's RetryStrategy: how a failed job is retried (not acted on here).
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
