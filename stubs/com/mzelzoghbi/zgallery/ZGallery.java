// Stand-in for ZGallery's ZGallery: collects the gallery settings and opens the full-screen gallery.
package com.mzelzoghbi.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.mzelzoghbi.zgallery.entities.ZColor;

import java.util.ArrayList;

public class ZGallery {

    private final Activity activity;
    private final ArrayList<String> imagesURLs;
    private String title;
    private int toolbarColorResId;
    private ZColor toolbarTitleColor;
    private ZColor galleryBackgroundColor;
    private int selectedImgPosition;

    private ZGallery(Activity activity, ArrayList<String> imagesURLs) {
        this.activity = activity;
        this.imagesURLs = imagesURLs;
    }

    public static ZGallery with(Activity activity, ArrayList<String> imagesURLs) {
        return new ZGallery(activity, imagesURLs);
    }

    public ZGallery setToolbarTitleColor(ZColor color) {
        toolbarTitleColor = color;
        return this;
    }

    public ZGallery setGalleryBackgroundColor(ZColor color) {
        galleryBackgroundColor = color;
        return this;
    }

    public ZGallery setToolbarColorResId(int colorResId) {
        toolbarColorResId = colorResId;
        return this;
    }

    public ZGallery setTitle(String title) {
        this.title = title;
        return this;
    }

    public ZGallery setSelectedImgPosition(int position) {
        selectedImgPosition = position;
        return this;
    }

    public void show() {
        Intent intent = new Intent(activity, ZGalleryActivity.class);
        intent.putStringArrayListExtra(ZGalleryActivity.EXTRA_IMAGES, imagesURLs);
        intent.putExtra(ZGalleryActivity.EXTRA_TITLE, title);
        intent.putExtra(ZGalleryActivity.EXTRA_TOOLBAR_COLOR_RES, toolbarColorResId);
        if (toolbarTitleColor != null) {
            intent.putExtra(ZGalleryActivity.EXTRA_TITLE_COLOR, toolbarTitleColor.color);
        }
        if (galleryBackgroundColor != null) {
            intent.putExtra(ZGalleryActivity.EXTRA_BACKGROUND_COLOR, galleryBackgroundColor.color);
        }
        intent.putExtra(ZGalleryActivity.EXTRA_POSITION, selectedImgPosition);
        activity.startActivity(intent);
    }
}
