// Stand-in for MaterialChipsInput's ViewUtil: dp to pixel conversion with the system display density.
package com.pchmn.materialchips.util;

import android.content.res.Resources;

public class ViewUtil {

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
