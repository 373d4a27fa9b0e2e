/*
 * Holds one color int, set on construction and returned by getSelectedColor unchanged.
 */
package com.thebluealliance.spectrum.internal;

public class SelectedColorChangedEvent {

    private int mSelectedColor;

    public SelectedColorChangedEvent(int color) {
        this.mSelectedColor = color;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

}
