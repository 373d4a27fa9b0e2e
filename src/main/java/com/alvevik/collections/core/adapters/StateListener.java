package com.alvevik.collections.core.adapters;

/**
 * Receives changes in whether a list holds items.
 */
public interface StateListener {

    void onEmptyStateChanged(boolean isEmpty);

    void onItemRangeChanged(int index, int count);
}
