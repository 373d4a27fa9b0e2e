package com.alvevik.collections.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.c_2;
import com.bumptech.glide.h_2;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.load.b_2;
import com.bumptech.glide.load.i_2;
import com.bumptech.glide.load.n;
import com.bumptech.glide.load.r.d.l;
import com.bumptech.glide.q.a;
import com.bumptech.glide.q.g_2;

/**
 * Every method here only narrows the return type to TypedRequestBuilder, so chained calls keep
 * this type. The casts hold only while the superclass returns this object or a copy of the same
 * class.
 */
public class TypedRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {


    /**
     * Package-private, so builders are created through CustomRequestManager.a rather than
     * directly.
     */
    TypedRequestBuilder(c_2 glide, k requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> s0(g_2<TranscodeType> targetListener) {
        // The superclass result is ignored and this is returned, so the chain stays on this
        // instance.
        super.s0(targetListener);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> b(a<?> requestOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> clone() {
        // The cast relies on the superclass clone keeping the runtime class; otherwise it throws
        // ClassCastException.
        return (TypedRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> e(Class<?> resourceClass) {
        return (TypedRequestBuilder<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> f(com.bumptech.glide.load.p.j diskCacheStrategy) {
        return (TypedRequestBuilder<TranscodeType>) super.f(diskCacheStrategy);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> g() {
        return (TypedRequestBuilder<TranscodeType>) super.g();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> i(l strategy) {
        return (TypedRequestBuilder<TranscodeType>) super.i(strategy);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> j(b_2 decodeFormat) {
        return (TypedRequestBuilder<TranscodeType>) super.j(decodeFormat);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> I0(g_2<TranscodeType> targetListener) {
        return (TypedRequestBuilder<TranscodeType>) super.I0(targetListener);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> L0(Object model) {
        // Returns this rather than the superclass result, so the loaded model is set on this same
        // builder.
        super.L0(model);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> M0(String string) {
        super.M0(string);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> S() {
        return (TypedRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> T() {
        return (TypedRequestBuilder<TranscodeType>) super.T();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> U() {
        return (TypedRequestBuilder<TranscodeType>) super.U();
    }

    /**
     * Not an override: a single value is forwarded to X, so both dimensions come from one number.
     */
    public TypedRequestBuilder<TranscodeType> overrideSize(int size) {
        return (TypedRequestBuilder<TranscodeType>) super.X(size);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> Y(int width, int height) {
        return (TypedRequestBuilder<TranscodeType>) super.Y(width, height);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> Z(int drawableResId) {
        return (TypedRequestBuilder<TranscodeType>) super.Z(drawableResId);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> a0(h_2 drawable) {
        return (TypedRequestBuilder<TranscodeType>) super.a0(drawable);
    }

    @Override
    public <Y> TypedRequestBuilder<TranscodeType> e0(i_2<Y> option, Y value) {
        return (TypedRequestBuilder<TranscodeType>) super.e0(option, value);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> i0(com.bumptech.glide.load.g_2 signature) {
        return (TypedRequestBuilder<TranscodeType>) super.i0(signature);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> j0(float sizeMultiplier) {
        return (TypedRequestBuilder<TranscodeType>) super.j0(sizeMultiplier);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> k0(boolean skipMemoryCache) {
        return (TypedRequestBuilder<TranscodeType>) super.k0(skipMemoryCache);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> l0(n<Bitmap> transformation) {
        return (TypedRequestBuilder<TranscodeType>) super.l0(transformation);
    }

    /**
     * Kept deprecated to match the overridden method; the varargs array goes straight to the
     * superclass.
     */
    @SuppressWarnings({"unchecked", "varargs"})
    @Override
    @Deprecated
    public TypedRequestBuilder<TranscodeType> p0(n<Bitmap>... transformations) {
        return (TypedRequestBuilder<TranscodeType>) super.p0(transformations);
    }

    /**
     * Also not an override, and it returns this after Q0, so its name can differ from the
     * superclass method.
     */
    public TypedRequestBuilder<TranscodeType> transition(
            com.bumptech.glide.l<?, ? super TranscodeType> transitionOptions) {
        super.Q0(transitionOptions);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> r0(boolean isRequired) {
        return (TypedRequestBuilder<TranscodeType>) super.r0(isRequired);
    }
}
