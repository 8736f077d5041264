package org.free.garminimg;

import android.content.Context;

/**
 * Stand-in for the Garmin IMG library's context holder (org.free.garminimg, not on any served
 * registry): it holds the context the library's readers use.
 */
public class GarminContext {

    public final Context context;

    private GarminContext(Context context) {
        this.context = context;
    }

    public static GarminContext setContext(Context context) {
        return new GarminContext(context);
    }
}
