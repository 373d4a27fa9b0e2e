/*
 * Returns Glide's request manager for a context, fragment or activity, cast to
 * CustomRequestManager; the cast works only when Glide is set up to build that type, and fragment
 * or activity managers follow that component's lifecycle.
 */
package com.alvevik.collections.core.utils;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Provides centralised access to Glide requests.
 */
public final class GlideProvider {

  public static CustomRequestManager withContext(Context context) {
    return (CustomRequestManager) Glide.with(context);
  }

  public static CustomRequestManager withFragment(Fragment fragment) {
    return (CustomRequestManager) Glide.with(fragment);
  }

  public static CustomRequestManager withActivity(FragmentActivity activity) {
    return (CustomRequestManager) Glide.with(activity);
  }
}
