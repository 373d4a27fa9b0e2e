/*
 * Glide request builder whose chaining methods return TypedRequestBuilder instead of the base
 * builder type, so a chain started from CustomRequestManager keeps this type to its end. Most
 * methods call the superclass and cast its result; addListener, both load methods and transition
 * call the superclass and return this. The casts rely on the superclass returning this builder or
 * a clone of it, whose runtime class stays TypedRequestBuilder. overrideSize adds a one-number
 * size setter next to override.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public class TypedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {


    /**
     * Package-private, so builders are created through CustomRequestManager.as rather than
     * directly.
     */
    TypedRequestBuilder(Glide glide, RequestManager requestManager,
                        Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> targetListener) {
        // The superclass result is dropped and this is returned, so the chain stays on this
        // builder.
        super.addListener(targetListener);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> requestOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> clone() {
        // Object cloning keeps the runtime class, so the copy is also a TypedRequestBuilder.
        return (TypedRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> decode(Class<?> resourceClass) {
        return (TypedRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        // Controls which decoded or source data Glide keeps on disk for this request.
        return (TypedRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> dontAnimate() {
        return (TypedRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (TypedRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> format(DecodeFormat decodeFormat) {
        return (TypedRequestBuilder<TranscodeType>) super.format(decodeFormat);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
        return (TypedRequestBuilder<TranscodeType>) super.listener(targetListener);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> load(Object model) {
        // Sets the model to load, such as a URL string or Uri, and returns this builder rather
        // than the superclass result.
        super.load(model);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> load(String string) {
        super.load(string);
        return this;
    }

    @Override
    public TypedRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (TypedRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> optionalCenterInside() {
        return (TypedRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public TypedRequestBuilder<TranscodeType> optionalFitCenter() {
        return (TypedRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * Not an override: a single value is forwarded to override(int), so both dimensions come from one number.
     */
    public TypedRequestBuilder<TranscodeType> overrideSize(int size) {
        // override(size) sets width and height alike, so overrideSize(120) asks for a 120 by 120
        // pixel result.
        return (TypedRequestBuilder<TranscodeType>) super.override(size);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> override(int width, int height) {
        // For example override(175, 210) decodes for a 175 by 210 pixel target regardless of the
        // view size.
        return (TypedRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> placeholder(int drawableResId) {
        return (TypedRequestBuilder<TranscodeType>) super.placeholder(drawableResId);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> priority(Priority priority) {
        return (TypedRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> TypedRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // Stores the value for the option in this request's options, replacing any earlier value
        // for the same option.
        return (TypedRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key signature) {
        return (TypedRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // Scales the target size; with a 200 by 200 target, 0.5 loads a 100 by 100 image.
        return (TypedRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // True keeps the result out of Glide's memory cache for this request.
        return (TypedRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public TypedRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (TypedRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @SuppressWarnings({"unchecked", "varargs"})
    @Override
    @Deprecated
    public TypedRequestBuilder<TranscodeType> transforms(Transformation<Bitmap>... transformations) {
        // Applies the given bitmap transformations together, in the given order.
        return (TypedRequestBuilder<TranscodeType>) super.transforms(transformations);
    }

    /**
     * Overrides the superclass transition only to narrow the return type; it returns this after
     * the superclass call.
     */
    public TypedRequestBuilder<TranscodeType> transition(
            com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        super.transition(transitionOptions);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean isRequired) {
        // Chooses whether source loads run on Glide's unbounded executor rather than its default
        // source pool.
        return (TypedRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(isRequired);
    }
}
