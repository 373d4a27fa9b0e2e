package com.alvevik.collections.core.scroll;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

/**
 * Functions as a RecyclerView scroll listener that exactly works like
 * the {@link com.bumptech.glide.ListPreloader} by actually making use of it.
 * <p>
 * Simply attach this to a RecyclerView.
 */
public final class PreloadScrollListener<T> extends RecyclerView.OnScrollListener {

    /**
     * ListPreloader is an AbsListView.OnScrollListener, so the adapter turns RecyclerView scroll
     * callbacks into its calls.
     */
    private final ScrollListenerAdapter adapter;

    public PreloadScrollListener(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {

        final ListPreloader<T> preloader = new ListPreloader<>(requestManager, preloadModelProvider, preloadDimensionProvider, maxPreload);
        this.adapter = new ScrollListenerAdapter(preloader);
    }

    /**
     * Only onScrolled is forwarded, so the preloader never receives scroll-state changes from this
     * listener.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        this.adapter.onScrolled(recyclerView, dx, dy);
    }
}
