package com.alvevik.collections.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.k;
import com.bumptech.glide.n.h_2;
import com.bumptech.glide.n.m;

/**
 * Wraps request options and builders so that code using this manager works with the app's own
 * types.
 */
public class CustomRequestManager extends k {

    public CustomRequestManager(com.bumptech.glide.c_2 glide, h_2 treeNode, m requestTracker, Context context) {
        super(glide, treeNode, requestTracker, context);
    }

    @Override
    protected void o(com.bumptech.glide.q.h_2 requestOptions) {
        // Options that are already AppRequestOptions pass through unchanged; any others go through
        // a new AppRequestOptions first.
        if (requestOptions instanceof AppRequestOptions) {
            super.o(requestOptions);
        } else {
            super.o(new AppRequestOptions().b(requestOptions));
        }
    }

    /**
     * Every builder from this manager is a TypedRequestBuilder; the casts below assume the
     * superclass obtains its builders here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <ResourceType> TypedRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new TypedRequestBuilder<>(d, this, resourceClass, e);
    }

    @Override
    public TypedRequestBuilder<Bitmap> b() {
        return (TypedRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public TypedRequestBuilder<Drawable> c() {
        return (TypedRequestBuilder<Drawable>) super.c();
    }

    @Override
    public TypedRequestBuilder<Drawable> j(String string) {
        return (TypedRequestBuilder<Drawable>) super.j(string);
    }
}
