// Stand-in for firebase-jobdispatcher's Job: the description of a job to run; it is also the
// JobParameters its service is started with.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    final Class<? extends JobService> service;
    final String tag;
    final JobTrigger trigger;
    final boolean replaceCurrent;

    private Job(Builder b) {
        service = b.service;
        tag = b.tag;
        trigger = b.trigger;
        replaceCurrent = b.replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private JobTrigger trigger;
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
