package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.alvevik.collections.core.utils.CollectionsGlideModule;
import com.alvevik.collections.core.utils.CustomRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module as Glide's annotation processor would generate it: Glide loads this class
 * by name, applies CollectionsGlideModule and makes CustomRequestManager its request managers (the
 * type GlideProvider casts to).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final CollectionsGlideModule appGlideModule = new CollectionsGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return CustomRequestManager::new;
    }
}
