/*
 * Pairs a node awaiting a thumbnail with the context used to load its image.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;

import com.alvevik.collections.core.model.Node;

class ThumbnailTask {
    Context context;
    Node item;

    ThumbnailTask(Context context, Node item) {
        this.context = context;
        this.item = item;
    }
}
