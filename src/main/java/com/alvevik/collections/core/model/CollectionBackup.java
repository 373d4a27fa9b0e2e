/*
 * Gathers collection maps and item maps, each keyed by uid, for a backup tagged with the app's
 * version code. Callers add a collection and its items through separate calls; getSize() counts
 * only the item entries.
 */
package com.alvevik.collections.core.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class CollectionBackup {

    /**
     * Stays -1 when the package lookup throws NameNotFoundException.
     */
    private int buildVersion = -1;
    private Map<String, Object> collections = new HashMap<>();
    private Map<String, Object> items = new HashMap<>();

    public CollectionBackup(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            buildVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            //Ignore
        }
    }

    public void addCollection(String uid, Map<String, Object> values) {
        // A repeated uid replaces the earlier entry instead of merging.
        collections.put(uid, values);
    }

    public void addCollectionItems(String uid, Map<String, Object> values) {
        items.put(uid, values);
    }

    public int getSize() {
        return items.size();
    }
}
