/*
 * Forwards each of Glide's setup hooks to a single CollectionsGlideModule owned by this object,
 * excludes no modules, and supplies the factory that builds request managers.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.alvevik.collections.core.utils.CollectionsGlideModule;
import com.alvevik.collections.core.utils.CustomRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide module as Glide looks it up by name: applies CollectionsGlideModule and makes
 * Glide.with(...) return CustomRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final CollectionsGlideModule appGlideModule = new CollectionsGlideModule();

    /**
     * The context is not used; the module keeps no state beyond its delegate.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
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
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no library module is left out of the registration.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits the factory's build method, so every request manager
        // Glide creates is a CustomRequestManager.
        return CustomRequestManager::new;
    }
}
