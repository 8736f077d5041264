package com.google.android.gms.wearable;

/** Stand-in for play-services-wearable's PutDataRequest (not served): a path and the bytes to put there. */
public class PutDataRequest {
    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }
}
