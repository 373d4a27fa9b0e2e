/*
 * Receives whether an adapter's list holds items, and item range changes.
 */
package com.alvevik.collections.core.adapters;

public interface StateListener {

    void onEmptyStateChanged(boolean hasItems);

    void onItemRangeChanged(int containerCount, int itemCount);
}
