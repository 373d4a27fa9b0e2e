/*
 * Adds empty space under the last item of a RecyclerView equal to the measured height of a layout
 * that is inflated only for measuring and never shown; every other item gets no offset.
 */
package com.alvevik.collections.core.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class FooterSpacingDecoration extends RecyclerView.ItemDecoration {

    private View footerView;

    public FooterSpacingDecoration(Context context, RecyclerView list, int resId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        footerView = inflater.inflate(resId, list, false);

        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED specs give the footer its natural height, measured once here; later changes
        // to that layout are not picked up.
        footerView.measure(unspecifiedSpec, unspecifiedSpec);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, 0, footerView.getMeasuredHeight());
        } else {
            outRect.setEmpty();
        }
    }
}
