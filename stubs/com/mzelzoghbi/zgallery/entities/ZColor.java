// Stand-in for ZGallery's ZColor: the colours the gallery screen can be given.
package com.mzelzoghbi.zgallery.entities;

import android.graphics.Color;

public enum ZColor {
    WHITE(Color.WHITE);

    public final int color;

    ZColor(int color) {
        this.color = color;
    }
}
