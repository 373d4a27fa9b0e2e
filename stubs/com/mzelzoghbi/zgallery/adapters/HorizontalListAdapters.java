// Stand-in for ZGallery's HorizontalListAdapters: a horizontal list of image thumbnails (loaded with
// Glide) that marks the selected one and reports taps.
package com.mzelzoghbi.zgallery.adapters;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mzelzoghbi.zgallery.OnImgClick;

import java.util.ArrayList;

public class HorizontalListAdapters extends RecyclerView.Adapter<HorizontalListAdapters.ViewHolder> {

    private final Activity activity;
    private final ArrayList<String> images;
    private final OnImgClick imgClick;
    private int selectedItem = -1;

    public HorizontalListAdapters(Activity activity, ArrayList<String> images, OnImgClick imgClick) {
        this.activity = activity;
        this.images = images;
        this.imgClick = imgClick;
    }

    public void setSelectedItem(int position) {
        selectedItem = position;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = Math.round(64 * parent.getResources().getDisplayMetrics().density);
        int margin = size / 16;
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        image.setLayoutParams(params);
        return new ViewHolder(image);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.image.setAlpha(position == selectedItem ? 1f : 0.5f);
        holder.image.setOnClickListener(v -> imgClick.onClick(holder.getAdapterPosition()));
        Glide.with(activity).load(images.get(position)).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
