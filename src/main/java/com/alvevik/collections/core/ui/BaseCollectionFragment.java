/*
 * Shows a list of collections in a RecyclerView and switches between a loading placeholder, an
 * empty placeholder and the list itself. Subclasses supply the adapter through createAdapter,
 * which gets the root database reference taken at construction. onCreateView inflates the layout,
 * finds the three views and marks the first load. onActivityCreated then attaches the layout
 * manager, the adapter, the footer decoration and an adapter observer, and that observer feeds
 * onEmptyStateChanged whenever the list becomes empty or gains items. onDestroyView unregisters
 * the observer and drops every view reference, so a later view starts from a fresh onCreateView.
 */
package com.alvevik.collections.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.alvevik.collections.core.CollectionViewListener;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.adapters.CollectionAdapter;
import com.alvevik.collections.core.adapters.FooterSpacingDecoration;
import com.alvevik.collections.core.adapters.StateListener;
import com.alvevik.collections.core.model.Node;
import com.alvevik.collections.core.utils.CollectionManager;
import com.alvevik.collections.core.utils.UserUtils;

public abstract class BaseCollectionFragment extends BasePageFragment implements StateListener {

    /**
     * Root reference from CollectionManager's Firebase instance, handed to createAdapter and
     * cleared in onDestroy.
     */
    private DatabaseReference database;
    private CollectionAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterObserver;
    private LinearLayoutManager layoutManager;
    /**
     * True from onCreateView until the first onEmptyStateChanged call, which hides the loading
     * view and scrolls to the top.
     */
    private boolean initialLoad;

    private View loadingView;
    private View emptyView;

    /**
     * Called once per view in onActivityCreated; the adapter it returns is what the observer
     * watches for the empty state.
     */
    abstract CollectionAdapter createAdapter(DatabaseReference query);

    public BaseCollectionFragment() {
        super();
        database = CollectionManager.getFirebase().getReference();
    }

    @Override
    public void onEmptyStateChanged(boolean hasItems) {
        // Stops updates to views that are no longer on screen.
        if (isDetached()) {
            // we're no longer on-screen
            return;
        }
        // Only the first report after a new view hides the loading placeholder, whatever its
        // value.
        if (initialLoad) {
            loadingView.setVisibility(View.GONE);
            initialLoad = false;
            // Scrolls to the first item with a zero offset so the freshly loaded list starts at
            // its top.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(0, 0);
        }
        if (!hasItems) {
            // Hiding the list is posted, while the placeholder is shown immediately. The list is
            // hidden only if the placeholder still shows by then.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, because a true report in between hides
                    // the placeholder and the list must then stay visible.
                    if (emptyView.getVisibility() == View.VISIBLE) {
                        recyclerView.setVisibility(View.GONE);
                    }
                }
            });
            emptyView.setVisibility(View.VISIBLE);
            ((TextView) emptyView.findViewById(R.id.detail_no_items)).setText(getString(R.string.detail_no_collections));
            // The activity is asked to refresh only when it implements CollectionViewListener;
            // other activities get nothing.
            FragmentActivity activity = getActivity();
            if (activity instanceof CollectionViewListener) {
                ((CollectionViewListener) activity).onRefresh();
            }
        } else if (recyclerView.getVisibility() == View.GONE || emptyView.getVisibility() == View.VISIBLE) {
            // Only acts when the list is hidden or the placeholder shows, so repeated true calls
            // change nothing.
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout manager is set before the adapter so the list can lay out items as soon as
        // they arrive.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The subclass receives the root reference, not a narrowed query, and builds its own path
        // from it.
        adapter = createAdapter(database);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new FooterSpacingDecoration(
                recyclerView.getContext(), recyclerView, R.layout.decoration_footer));

        // Drives the empty state: an insert while the placeholder is visible reports true, and
        // removing the last item reports false. It is unregistered with the view.
        adapter.registerAdapterDataObserver(adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                if (recyclerView != null) {
                    // Decorations are recomputed after each insert, so footer spacing follows the
                    // new item count.
                    recyclerView.invalidateItemDecorations();
                }
                // Only the change from placeholder to items is reported; inserts while the list
                // already shows cause no call.
                if (emptyView.getVisibility() == View.VISIBLE && adapter.getItemCount() > 0) {
                    onEmptyStateChanged(true);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (recyclerView != null) {
                    recyclerView.invalidateItemDecorations();
                }
                // Reports false only when the last item goes while the placeholder is hidden, so
                // emptying an already empty state is not reported twice.
                if (emptyView.getVisibility() == View.GONE && adapter.getItemCount() == 0) {
                    onEmptyStateChanged(false);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_my_collections, container, false);
        recyclerView = root.findViewById(R.id.items_list);
        recyclerView.setHasFixedSize(false);
        loadingView = root.findViewById(R.id.loading_placeholder);
        emptyView = root.findViewById(R.id.no_items_placeholder);
        // Reset for every new view so its first empty-state report again hides the loading view.
        initialLoad = true;

        return root;
    }

    @Override
    public void onDestroy() {
        database = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // The observer is removed and the adapter detached before the views are nulled, so
            // adapter changes no longer reach the cleared views.
            adapter.unregisterAdapterDataObserver(adapterObserver);
            recyclerView.setAdapter(null);
            recyclerView.clearOnChildAttachStateChangeListeners();
            recyclerView.clearOnScrollListeners();
            recyclerView.removeAllViews();
            recyclerView = null;
        }
        layoutManager = null;
        loadingView = null;
        emptyView = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Node getCollection() {
        return null;
    }

    @Override
    public void bindCollection(Node collection) {

    }

    public String getCurrentUserId() {
        return UserUtils.getCurrentUid();
    }
}
