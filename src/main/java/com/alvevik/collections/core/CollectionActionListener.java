package com.alvevik.collections.core;

import com.alvevik.collections.core.model.Item;

/**
 * Callback for an action on an item, identified by a resource id.
 */
public interface CollectionActionListener {

    void onCollectionAction(Item collection, int resourceId);

}
