package com.alvevik.collections.core;

import com.alvevik.collections.core.model.Node;

/**
 * Callback interface for events generated from views such as
 * {@link com.alvevik.collections.core.adapters.CollectionAdapter}.
 */
public interface CollectionViewListener {

    /** Called when a view should be reloaded. */
    void onRefresh();

    /** Called as a notification that a message should be displayed to the user. */
    void onMessage(String message);

    /** Called when the user has chosen a collection to open. */
    void onCollectionOpened(Node node);

    /** Called when the user has chosen an option on the collection. */
    void onCollectionChosen(boolean myCollections,
                            String listOwner, String parentUid, final Node node);
}
