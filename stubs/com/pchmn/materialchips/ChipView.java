// Stand-in for MaterialChipsInput's ChipView: a rounded chip with a label and an optional delete icon,
// built in code (no layout resources).
package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pchmn.materialchips.util.ViewUtil;

public class ChipView extends RelativeLayout {

    private final LinearLayout content;
    private final TextView labelView;
    private final ImageView deleteButton;
    private final GradientDrawable background = new GradientDrawable();
    private boolean deletable;

    public ChipView(Context context) {
        this(context, null);
    }

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The padding the app sets on the chip goes around this rounded content.
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setMinimumHeight(ViewUtil.dpToPx(32));
        background.setCornerRadius(ViewUtil.dpToPx(16));
        background.setColor(0xFFE0E0E0);
        content.setBackground(background);

        labelView = new TextView(context);
        labelView.setTextSize(14);
        labelView.setTextColor(0xDE000000);
        labelView.setSingleLine(true);
        labelView.setPadding(ViewUtil.dpToPx(12), 0, ViewUtil.dpToPx(12), 0);
        content.addView(labelView, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        deleteButton = new ImageView(context);
        deleteButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewUtil.dpToPx(24), ViewUtil.dpToPx(24));
        iconParams.setMarginEnd(ViewUtil.dpToPx(4));
        content.addView(deleteButton, iconParams);

        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The label attribute (app:label), declared by the app's resources as ChipView's own.
        int labelAttr = context.getResources().getIdentifier("label", "attr", context.getPackageName());
        // Only the label attribute is read here, while the library's ChipView also reads its other
        // XML attributes, such as the label colour, background colour and delete settings.
        if (attrs != null && labelAttr != 0) {
            TypedArray values = context.obtainStyledAttributes(attrs, new int[] {labelAttr});
            setLabel(values.getString(0));
            values.recycle();
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setChipBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        boolean labelEnd = !deletable || deleteButton.getDrawable() == null;
        deleteButton.setVisibility(labelEnd ? View.GONE : View.VISIBLE);
        labelView.setPadding(ViewUtil.dpToPx(12), 0, ViewUtil.dpToPx(labelEnd ? 12 : 4), 0);
    }

    public void setOnChipClicked(View.OnClickListener listener) {
        content.setOnClickListener(listener);
    }

    public void setOnDeleteClicked(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public static class Builder {
        private final Context context;
        private String label;
        private ColorStateList labelColor;
        private ColorStateList backgroundColor;
        private ColorStateList deleteIconColor;
        private boolean deletable;
        private Drawable deleteIcon;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder labelColor(ColorStateList labelColor) {
            this.labelColor = labelColor;
            return this;
        }

        public Builder backgroundColor(ColorStateList backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder deleteIconColor(ColorStateList deleteIconColor) {
            this.deleteIconColor = deleteIconColor;
            return this;
        }

        public Builder deletable(boolean deletable) {
            this.deletable = deletable;
            return this;
        }

        public Builder deleteIcon(Drawable deleteIcon) {
            this.deleteIcon = deleteIcon;
            return this;
        }

        public ChipView build() {
            ChipView chip = new ChipView(context);
            chip.setLabel(label);
            if (labelColor != null) chip.labelView.setTextColor(labelColor);
            if (backgroundColor != null) chip.background.setColor(backgroundColor);
            chip.deleteButton.setImageDrawable(deleteIcon);
            if (deleteIconColor != null) chip.deleteButton.setImageTintList(deleteIconColor);
            chip.setDeletable(deletable);
            return chip;
        }
    }
}
