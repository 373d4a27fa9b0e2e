/*
 * Abstract fragment for one page showing a Node through a RecyclerView that subclasses supply.
 * Each instance carries a string uid, set from the time at construction, written in
 * onSaveInstanceState and read back in onCreateView, and the instance is retained across
 * configuration changes. The title falls back to a fixed label when no collection is bound.
 */
package com.alvevik.collections.core.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.ThumbnailGenerator;
import com.alvevik.collections.core.viewholders.CollectionItemViewHolder;

public abstract class BasePageFragment extends Fragment {
    /**
     * Built once for all pages: fits the image inside its bounds, then rounds the corners by 6dp
     * converted to pixels.
     */
    protected static final RequestOptions imageOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).transforms(new com.bumptech.glide.load.resource.bitmap.FitCenter(),
            new RoundedCorners((int) ThumbnailGenerator.dpToPx(6)));

    protected RecyclerView recyclerView;

    private String uid = "" + System.currentTimeMillis();

    public abstract void bindCollection(Node collection);

    public abstract Node getCollection();

    /**
     * Return the collection title (defaults to the root collection title)
     *
     * @return title as a CharSequence.
     */
    public CharSequence getTitle() {
        return getCollection() == null ? "My Collections" : getCollection().getName();
    }

    /**
     * Unique identifier of this instance; saved and restored with the instance state.
     * By default this is a <code>currentTimeMillis() </code>.
     */
    public String getUid() {
        return uid;
    }

    public void clearSelection() {
        if (recyclerView != null) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                // Each attached child's holder is cast to CollectionItemViewHolder, so the adapter
                // must use only that holder type.
                CollectionItemViewHolder viewHolder = (CollectionItemViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                viewHolder.setSelected(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the same instance, with its uid and fields, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Log.i("COLLECTIONS", "Inflating saved state " + getUid());
            // Replaces the construction-time uid with the saved one, so a recreated page keeps its
            // identity.
            uid = savedInstanceState.getString("uid");
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("uid", uid);
        super.onSaveInstanceState(outState);
    }

    public String getDebugName() { return getUid() + " " + getTitle(); }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
