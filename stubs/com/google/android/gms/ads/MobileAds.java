// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds): no ads are served, so
// initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
