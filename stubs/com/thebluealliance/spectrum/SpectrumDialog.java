// Stand-in for Spectrum's SpectrumDialog (the served 0.7.1 is built on the pre-androidx support library):
// a colour picker dialog showing round swatches from an int colour array resource.
package com.thebluealliance.spectrum;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.thebluealliance.spectrum.internal.ColorUtil;

public class SpectrumDialog extends DialogFragment {

    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED = "selected";
    private static final String KEY_DISMISS = "dismiss";
    private static final String KEY_OUTLINE = "outline";

    private OnColorSelectedListener listener;
    private GridLayout grid;

    public interface OnColorSelectedListener {
        void onColorSelected(boolean positiveResult, int color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        float density = getResources().getDisplayMetrics().density;
        grid = new GridLayout(requireContext());
        grid.setColumnCount(4);
        int pad = Math.round(16 * density);
        grid.setPadding(pad, pad, pad, pad);
        for (int color : args.getIntArray(KEY_COLORS)) {
            TextView swatch = new TextView(requireContext());
            swatch.setTag(color);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextSize(20);
            swatch.setTextColor(ColorUtil.isColorDark(color) ? Color.WHITE : Color.BLACK);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            circle.setStroke(args.getInt(KEY_OUTLINE), ColorUtil.getRippleColor(color));
            swatch.setBackground(circle);
            swatch.setOnClickListener(v -> onSwatchClicked(color));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = Math.round(48 * density);
            params.height = params.width;
            int margin = Math.round(6 * density);
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        markSelected();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> report(false));
        // An unset dismiss flag reads as false here, so the OK button is shown and a tap only
        // moves the check mark; in the Spectrum library, dismissing on colour selection is the
        // default.
        if (!args.getBoolean(KEY_DISMISS)) {
            builder.setPositiveButton(android.R.string.ok, (d, which) -> report(true));
        }
        return builder.create();
    }

    private void onSwatchClicked(int color) {
        getArguments().putInt(KEY_SELECTED, color);
        if (getArguments().getBoolean(KEY_DISMISS)) {
            report(true);
            dismiss();
        } else {
            markSelected();
        }
    }

    // The selected swatch carries a check mark in a colour that contrasts with it.
    private void markSelected() {
        int selected = getArguments().getInt(KEY_SELECTED);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView swatch = (TextView) grid.getChildAt(i);
            swatch.setText((int) swatch.getTag() == selected ? "\u2713" : "");
        }
    }

    private void report(boolean positiveResult) {
        if (listener != null) {
            listener.onColorSelected(positiveResult, getArguments().getInt(KEY_SELECTED));
        }
    }

    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private OnColorSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
            args.putIntArray(KEY_COLORS, new int[0]);
        }

        public Builder setColors(int colorsResId) {
            TypedArray array = context.getResources().obtainTypedArray(colorsResId);
            int[] colors = new int[array.length()];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = array.getColor(i, 0);
            }
            array.recycle();
            args.putIntArray(KEY_COLORS, colors);
            return this;
        }

        public Builder setSelectedColor(int color) {
            args.putInt(KEY_SELECTED, color);
            return this;
        }

        public Builder setDismissOnColorSelected(boolean dismiss) {
            args.putBoolean(KEY_DISMISS, dismiss);
            return this;
        }

        public Builder setOutlineWidth(int width) {
            args.putInt(KEY_OUTLINE, width);
            return this;
        }

        public Builder setOnColorSelectedListener(OnColorSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public SpectrumDialog build() {
            SpectrumDialog dialog = new SpectrumDialog();
            dialog.setArguments(new Bundle(args));
            dialog.listener = listener;
            return dialog;
        }
    }
}
