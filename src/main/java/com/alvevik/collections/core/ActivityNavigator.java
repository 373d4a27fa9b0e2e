package com.alvevik.collections.core;

import android.content.Context;
import android.content.Intent;

import com.alvevik.collections.core.model.Node;

public final class ActivityNavigator {

    /**
     * Opens the collection's latest changes on the main screen, as an update notification does.
     * The view is the activity that shows the collection.
     */
    public static void openCollection(CollectionViewListener view, Node node) {
        Context context = (Context) view;
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("collectionUid", node.getCollectionUid());
        intent.putExtra("fromUpdateNotification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

}
