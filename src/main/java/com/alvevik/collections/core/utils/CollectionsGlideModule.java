/*
 * Configures the image loader once at start-up: images decode to full-colour ARGB_8888, a user
 * preference picks which disk cache backs them, and the in-memory cache is enlarged beyond the
 * default. The calculator's default size is logged first so it can be compared with the enlarged
 * size logged afterwards.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.alvevik.collections.core.R;
import com.alvevik.collections.core.cache.ImageDiskCacheFactory;

/**
 * Configuration for glide using a private cache and memory size
 */

public class CollectionsGlideModule extends AppGlideModule {

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// Each pixel takes four bytes, which keeps alpha and full colour depth at the cost of
		// memory.
		builder.setDefaultRequestOptions(new RequestOptions()
				.format(DecodeFormat.PREFER_ARGB_8888));

		// Use the private cache if requested
		if (PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getResources().getString(R.string.menu_cache_location), false)) {

			// Set up the cache location
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Before KitKat the library's external-preferred factory is used instead of the
				// app's own factory.
				builder.setDiskCache(new ExternalPreferredCacheDiskCacheFactory(context));
			} else {
				builder.setDiskCache(new ImageDiskCacheFactory(context));
			}
		} else {
			// Preference off or unset: images are cached in the app's internal cache directory.
			builder.setDiskCache(new InternalCacheDiskCacheFactory(context));
		}

		// Configure bigger memory size
		MemorySizeCalculator.Builder calculatorBuilder = new MemorySizeCalculator.Builder(context);
		Log.d("Glide", "Memory cache is " + calculatorBuilder.build().getMemoryCacheSize());

		calculatorBuilder = new MemorySizeCalculator.Builder(context);
		// Sizes the memory cache from ten screens' worth of pixels rather than the default count.
		calculatorBuilder.setMemoryCacheScreens(10);
		MemorySizeCalculator memoryCalculator = calculatorBuilder.build();
		// The LRU cache takes the computed size in bytes, and the log line below reports that same
		// figure.
		builder.setMemoryCache(new LruResourceCache(memoryCalculator.getMemoryCacheSize()));
		Log.d("Glide", "Memory cache is " + memoryCalculator.getMemoryCacheSize());

	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		// No custom components are registered
	}

}
