package com.alvevik.collections.core.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning this type.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

  /**
   * The overrides only narrow the return type so chains keep this class. The casts rely on the
   * superclass returning this instance or a copy of the same class.
   */
  @Override
  public AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return (AppRequestOptions) super.diskCacheStrategy(strategy);
  }

  @Override
  public AppRequestOptions g() {
    return (AppRequestOptions) super.g();
  }

  @Override
  public AppRequestOptions downsample(DownsampleStrategy strategy) {
    return (AppRequestOptions) super.downsample(strategy);
  }

  @Override
  public AppRequestOptions format(DecodeFormat format) {
    return (AppRequestOptions) super.format(format);
  }

  /**
   * Unlike the others, this override discards the superclass result and always returns this
   * instance.
   */
  @Override
  public AppRequestOptions R() {
    super.R();
    return this;
  }

  @Override
  public AppRequestOptions S() {
    return (AppRequestOptions) super.S();
  }

  @Override
  public AppRequestOptions T() {
    return (AppRequestOptions) super.T();
  }

  @Override
  public AppRequestOptions U() {
    return (AppRequestOptions) super.U();
  }

  @Override
  public AppRequestOptions override(int width, int height) {
    return (AppRequestOptions) super.override(width, height);
  }

  @Override
  public AppRequestOptions Z(int value) {
    return (AppRequestOptions) super.Z(value);
  }

  @Override
  public AppRequestOptions priority(Priority priority) {
    return (AppRequestOptions) super.priority(priority);
  }

  @Override
  public <Y> AppRequestOptions set(Option<Y> option, Y value) {
    return (AppRequestOptions) super.set(option, value);
  }

  @Override
  public AppRequestOptions signature(Key key) {
    return (AppRequestOptions) super.signature(key);
  }

  @Override
  public AppRequestOptions sizeMultiplier(float multiplier) {
    return (AppRequestOptions) super.sizeMultiplier(multiplier);
  }

  @Override
  public AppRequestOptions k0(boolean enabled) {
    return (AppRequestOptions) super.k0(enabled);
  }

  @Override
  public AppRequestOptions l0(Transformation<Bitmap> transformation) {
    return (AppRequestOptions) super.l0(transformation);
  }

  @Override
  @Deprecated
  @SafeVarargs
  public final AppRequestOptions p0(Transformation<Bitmap>... transformations) {
    return (AppRequestOptions) super.p0(transformations);
  }

  @Override
  public AppRequestOptions r0(boolean enabled) {
    return (AppRequestOptions) super.r0(enabled);
  }

  @Override
  public AppRequestOptions apply(BaseRequestOptions<?> options) {
    return (AppRequestOptions) super.apply(options);
  }

  @Override
  public AppRequestOptions c() {
    return (AppRequestOptions) super.c();
  }

  /**
   * The superclass clone() copies the runtime class, so the copy is still an AppRequestOptions.
   */
  @Override
  public AppRequestOptions clone() {
    return (AppRequestOptions) super.clone();
  }

  @Override
  public AppRequestOptions decode(Class<?> resourceClass) {
    return (AppRequestOptions) super.decode(resourceClass);
  }
}
