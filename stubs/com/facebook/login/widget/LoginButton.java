// Stand-in for the Facebook SDK's LoginButton (a plain View here).
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LoginButton extends View {
    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
