/*
 * Four item states, each paired with a colour resource id that getColour returns.
 */
package com.alvevik.collections.core.model;

import com.alvevik.collections.core.R;

public enum ItemStatus {
    HIDDEN(R.color.md_black),
    PENDING(R.color.md_yellow_600),
    ACCEPTED(R.color.md_green_600),
    REJECTED(R.color.md_red_400);

    private int colour;

    ItemStatus(int colour) { this.colour = colour; }

    public int getColour() {
        return colour;
    }
}
