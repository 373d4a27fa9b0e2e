/*
 * Adapts RecyclerView scroll callbacks to an AbsListView.OnScrollListener, passing null as the
 * list view. onScrolled picks the linear or flexbox path by the layout manager's type; both
 * compute the first visible position, the visible span and the adapter's item count, and forward
 * them only when one differs from the values last sent. State changes are mapped to the
 * AbsListView constants and always forwarded. The RecyclerView must use a LinearLayoutManager or a
 * FlexboxLayoutManager and have an adapter attached.
 */
package com.alvevik.collections.core.scroll;

import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

/**
 * Forwards RecyclerView scroll events to an AbsListView.OnScrollListener.
 * <p>
 * onScroll is only called when the first position, the visible count or the
 * item count has changed.
 */
public final class ScrollListenerAdapter extends RecyclerView.OnScrollListener {

    private final AbsListView.OnScrollListener listener;

    /**
     * The -1 starting values make the first onScrolled always dispatch, since the computed visible
     * span is never negative.
     */
    private int firstPosition = -1;
    private int visibleCount = -1;
    private int itemCount = -1;

    ScrollListenerAdapter(AbsListView.OnScrollListener listener) {
        this.listener = listener;
    }

    private void dispatchFlexboxScroll(RecyclerView recyclerView, FlexboxLayoutManager layoutManager) {

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        // The span is last minus first visible position, e.g. positions 3 through 7 give 4, and a
        // single visible item gives 0.
        int visibleCount = Math.abs(firstPosition - layoutManager.findLastVisibleItemPosition());
        // The adapter is dereferenced directly, so one must be attached before scrolling.
        int itemCount = recyclerView.getAdapter().getItemCount();

        if (firstPosition != this.firstPosition || visibleCount != this.visibleCount || itemCount != this.itemCount) {
            listener.onScroll(null, firstPosition, visibleCount, itemCount);

            // Saved only after dispatch, so the next call is compared with the values the listener
            // last received.
            this.firstPosition = firstPosition;
            this.visibleCount = visibleCount;
            this.itemCount = itemCount;
        }
    }

    private void dispatchLinearScroll(RecyclerView recyclerView, LinearLayoutManager layoutManager) {

        int firstPosition = layoutManager.findFirstVisibleItemPosition();
        int visibleCount = Math.abs(firstPosition - layoutManager.findLastVisibleItemPosition());
        int itemCount = recyclerView.getAdapter().getItemCount();

        if (firstPosition != this.firstPosition || visibleCount != this.visibleCount || itemCount != this.itemCount) {
            listener.onScroll(null, firstPosition, visibleCount, itemCount);

            this.firstPosition = firstPosition;
            this.visibleCount = visibleCount;
            this.itemCount = itemCount;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        // A state outside the three handled ones is forwarded as Integer.MIN_VALUE.
        int mappedState = Integer.MIN_VALUE;
        switch (newState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
                mappedState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
                mappedState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                mappedState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                break;
        }

        listener.onScrollStateChanged(null, mappedState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            dispatchLinearScroll(recyclerView, (LinearLayoutManager) layoutManager);
        } else {
            // Any manager that is not linear is cast to FlexboxLayoutManager, so another type
            // throws ClassCastException here.
            dispatchFlexboxScroll(recyclerView, (FlexboxLayoutManager) layoutManager);
        }
    }
}
