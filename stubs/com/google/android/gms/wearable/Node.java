package com.google.android.gms.wearable;

/** Stand-in for play-services-wearable's Node (not served): one end of the link. */
public interface Node {
    String getId();
}
