/*
 * Single-method interface that hands one value of type V to a handler.
 */
package com.alvevik.collections.core.model;

public interface Callback<V> {
    void callback(V value);
}
