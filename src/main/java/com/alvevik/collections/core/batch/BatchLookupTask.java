package com.alvevik.collections.core.batch;

import com.alvevik.collections.core.model.Callback;
import com.alvevik.collections.core.model.Item;
import com.alvevik.collections.core.utils.ExpiryUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the expiring item of each collection, starting on construction. The callback runs once,
 * when every collection has answered (a null answer counts), with one entry per collection.
 */
public class BatchLookupTask {
    private final List<Item> items = new ArrayList<>();
    private final int expected;
    private final Callback<List<Item>> onDone;

    public BatchLookupTask(List<String> collectionUids, Callback<List<Item>> onDone) {
        this.expected = collectionUids.size();
        this.onDone = onDone;
        if (expected == 0) {
            onDone.callback(items);
            return;
        }
        for (String uid : collectionUids) {
            ExpiryUtils.getExpiringItem(uid, this::answer);
        }
    }

    private synchronized void answer(Item item) {
        items.add(item);
        if (items.size() == expected) {
            onDone.callback(items);
        }
    }
}
