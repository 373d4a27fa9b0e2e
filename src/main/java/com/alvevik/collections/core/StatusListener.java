/*
 * Callbacks reporting an operation's success or error with a message.
 */
package com.alvevik.collections.core;

public interface StatusListener {

    void onSuccess(String message);

    void onError(String message);
}
