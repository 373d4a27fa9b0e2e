/*
 * Callback with no arguments, called when some operation has finished.
 */
package com.alvevik.collections.core.model;

public interface OnFinishedListener {
    void finished();
}
