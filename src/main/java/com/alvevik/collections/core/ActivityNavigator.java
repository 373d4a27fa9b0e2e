package com.alvevik.collections.core;

import com.alvevik.collections.core.model.Node;

public final class ActivityNavigator {

    public static void openCollection(CollectionViewListener view, Node node) {
    }

}
