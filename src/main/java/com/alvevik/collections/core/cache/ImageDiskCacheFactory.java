/*
 * Supplies Glide's disk LRU cache with a directory chosen when the directory getter lambda runs,
 * using Glide's default cache folder name and size limit.
 */
package com.alvevik.collections.core.cache;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import java.io.File;

public class ImageDiskCacheFactory extends DiskLruCacheFactory {

    public ImageDiskCacheFactory(Context context) {
        this(context, DEFAULT_DISK_CACHE_DIR, DEFAULT_DISK_CACHE_SIZE);
    }

    private ImageDiskCacheFactory(final Context context, final String diskCacheName, long diskCacheSize) {
        // The lambda is the directory getter Glide calls when it builds the cache, so the storage
        // check happens then, not in this constructor.
        super(() -> {
            File cacheDirectory = context.getCacheDir();
            File[] externalCacheDirs = context.getExternalCacheDirs();
            // Prefer the last writable external cache directory, else the internal one
            if (externalCacheDirs != null) {
                for (int i = externalCacheDirs.length - 1; i >= 0; --i) {
                    File dir = externalCacheDirs[i];
                    if (dir != null && dir.canWrite()) {
                        cacheDirectory = dir;
                        break;
                    }
                }
            }

            // A null name puts the cache directly in the chosen directory, otherwise in a
            // subfolder, e.g. external cache dir plus DEFAULT_DISK_CACHE_DIR.
            return diskCacheName != null ? new File(cacheDirectory, diskCacheName) : cacheDirectory;
        }, diskCacheSize);
    }
}
