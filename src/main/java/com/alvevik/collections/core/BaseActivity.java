/*
 * Base activity that installs MultiDex when attached and initializes the mobile ads SDK with the
 * app's ad ID on each create.
 */
package com.alvevik.collections.core;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.multidex.MultiDex;

import com.google.android.gms.ads.MobileAds;

public class BaseActivity extends AppCompatActivity {

    /**
     * Extend MultiDex support to all activity which extend
     * from this.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Install runs after super.attachBaseContext, once the activity already has its base
        // context.
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(getApplicationContext(), getString(R.string.ad_app_id));
    }
}
