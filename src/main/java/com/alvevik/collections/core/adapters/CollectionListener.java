/*
 * Declares one callback that receives the Node of a changed collection.
 */
package com.alvevik.collections.core.adapters;

import com.alvevik.collections.core.model.Node;

public interface CollectionListener {

    public void onCollectionChanged(Node node);


}
