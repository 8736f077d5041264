package com.sweetzpot.stravazpot.authenticaton.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The "Connect with Strava" button of the login layout. */
public class StravaLoginButton extends Button {

    public StravaLoginButton(Context context) {
        this(context, null);
    }

    public StravaLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Connect with Strava");
    }
}
