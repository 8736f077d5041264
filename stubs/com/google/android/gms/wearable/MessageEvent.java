package com.google.android.gms.wearable;

/** Stand-in for play-services-wearable's MessageEvent (not served). */
public interface MessageEvent {
    String getPath();

    byte[] getData();
}
