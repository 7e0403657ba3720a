// Stand-in for Play services' SignInButton: a FrameLayout holding the button's TextView.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SignInButton extends FrameLayout {
    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unlike the library, size and colour attributes go unread.
        TextView text = new TextView(context);
        text.setText("Sign in");
        addView(text);
        setClickable(true);
    }
}
