/*
 * Receives the total content length, bytes-read updates and a completion signal.
 */
package com.alvevik.collections.core.model;

public interface ProgressListener {
    void update(long bytesRead);
    void setMax(long contentLength);
    void finished();
}
