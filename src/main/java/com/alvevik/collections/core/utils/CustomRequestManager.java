/*
 * Glide request manager that makes every request builder it creates a TypedRequestBuilder and
 * keeps its request options as AppRequestOptions, so chained Glide calls keep the app's own types.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public class CustomRequestManager extends RequestManager {

    public CustomRequestManager(com.bumptech.glide.Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions requestOptions) {
        // Options already of the app's type are stored as given; any other options are merged into
        // a fresh AppRequestOptions through apply, so the stored type stays the same.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <ResourceType> TypedRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builders are created here directly from the inherited glide and context fields; the
        // casts in asBitmap, asDrawable and load rely on the superclass building its builders
        // through this method.
        return new TypedRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public TypedRequestBuilder<Bitmap> asBitmap() {
        return (TypedRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public TypedRequestBuilder<Drawable> asDrawable() {
        return (TypedRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public TypedRequestBuilder<Drawable> load(String string) {
        return (TypedRequestBuilder<Drawable>) super.load(string);
    }
}
