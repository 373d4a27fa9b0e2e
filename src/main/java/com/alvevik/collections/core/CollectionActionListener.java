package com.alvevik.collections.core;

import com.alvevik.collections.core.model.Item;

/**
 * Callback for a change of an item's quantity by the given amount.
 */
public interface CollectionActionListener {

    void onCollectionAction(Item item, int amount);

}
