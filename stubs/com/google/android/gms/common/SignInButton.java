// Stand-in for Google Play services (com.google.android.gms.common.SignInButton): a plain "Sign in"
// button in a FrameLayout. A click on the inner button counts as a click on this view, and
// enabling or disabling this view does the same to the inner button.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;

    private final Button button;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        button = new Button(context);
        button.setText("Sign in");
        button.setOnClickListener(v -> performClick());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    // The stand-in draws one size only, the standard one.
    public void setSize(int buttonSize) {
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
