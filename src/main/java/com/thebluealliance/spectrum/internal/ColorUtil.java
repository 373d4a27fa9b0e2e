package com.thebluealliance.spectrum.internal;

import android.graphics.Color;

public final class ColorUtil {

    // Halves the brightness (HSV value) of the color
    public static int getRippleColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Only V changes, so hue and saturation stay; a V of 0.8 becomes 0.4.
        hsv[2] *= 0.5f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Evaluates if the perceived brightness of the color is below 160
     */
    public static boolean isColorDark(int color) {
        // Weighted luma on 0 to 255; pure red gives 255 * 0.299 = 76.2, so it counts as dark.
        double y = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
        return y < 160;
    }

}
