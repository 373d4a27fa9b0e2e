/*
 * Glide target for a header image inside a collapsing app bar. When a bitmap loads, it picks a
 * scale type from the aspect ratio and paints the view background with the image's dominant
 * palette colour. If setParams asked for it, it then scrolls the app bar so part of the image
 * shows. On failure it pushes the app bar up by a fixed 2000 pixels. setParams is meant to be
 * called before each load to set the scroll flag and reset the cleared flag.
 */
package com.alvevik.collections.core.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.palette.graphics.Palette;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.appbar.AppBarLayout;

public class PaletteImageViewTarget extends DrawableImageViewTarget {
	/**
	 * Set through setParams; when true, a successful load repositions the app bar.
	 */
	private boolean resetScroll;
	private boolean cleared;
	private AppBarLayout appbarLayout;
	private CardView cardLayout;
	private CoordinatorLayout coordinatorLayout;
	private View containerView;

	public PaletteImageViewTarget(ImageView imageView, CoordinatorLayout coordinatorLayout,
                                  AppBarLayout appbarLayout, CardView cardLayout, View containerView) {
		super(imageView);
		this.coordinatorLayout = coordinatorLayout;
		this.appbarLayout = appbarLayout;
		this.cardLayout = cardLayout;
		this.containerView = containerView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadCleared(Drawable placeholder) {
		cleared = true;
		super.onLoadCleared(placeholder);
	}

	@Override
	public void onLoadFailed(Drawable errorDrawable) {
		super.onLoadFailed(errorDrawable);

		// The app bar's own behavior receives a fake pre-scroll of 2000px (type 0, a touch
		// scroll). It is posted so it runs after the current layout pass.
		AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams())
				.getBehavior();
		appbarLayout.post(() ->
				behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, cardLayout, 0, 2000, new int[]{0, 0}, 0));
	}

	@Override
	public void onLoadStarted(Drawable placeholder) {
		super.onLoadStarted(placeholder);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void setParams(boolean resetScroll) {
		this.resetScroll = resetScroll;
		cleared = false;
	}

	@Override
	public void onResourceReady(Drawable loadedDrawable, Transition<? super Drawable> transition) {
		if (loadedDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) loadedDrawable).getBitmap();

			// Hardware bitmaps can't be read by the palette
			Bitmap software = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && bitmap.getConfig() == Bitmap.Config.HARDWARE
					? bitmap.copy(Bitmap.Config.ARGB_4444, false)
					: bitmap;

			// Ratio is height over width. Example: 1000x400 gives 0.4, under 0.55, so FIT_CENTER;
			// 800x600 gives 0.75, so CENTER_CROP; anything over 1.8 also fits.
			float width = loadedDrawable.getIntrinsicWidth();
			float height = loadedDrawable.getIntrinsicHeight();
			ImageView v = getView();
			double ratio = height / width;
			v.setScaleType(ratio > 1.8 || ratio < 0.55 ? ImageView.ScaleType.FIT_CENTER: ImageView.ScaleType.CENTER_CROP);

			// The dominant swatch can be null, and then the background keeps its previous colour.
			Palette.Swatch swatch = Palette.from(software).generate().getDominantSwatch();
			if (swatch != null) {
				getView().setBackgroundColor(swatch.getRgb());
			}

			if (resetScroll) {
				AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
				// Scrolls so roughly 60% of the container's height stays visible. Example:
				// container 1000 and image 800 give 1000 − 600 = 400px; image 1500 gives 1500 −
				// 600 = 900px. It is posted as a non-touch scroll (type 1).
				double offset = Math.max(containerView.getHeight(), height) - containerView.getHeight() * 0.6;
				appbarLayout.post(() ->
						behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, cardLayout,
								0, (int) offset, new int[]{0, 0}, 1));
			}
		}
		// The drawable is set on the view after these adjustments; drawables that are not
		// BitmapDrawables skip them and are set as they are.
		super.onResourceReady(loadedDrawable, transition);
	}
}
