package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

/** Stand-in for play-services-wearable's DataItem (not served): a path and its bytes. */
public interface DataItem extends Freezable<DataItem> {
    Uri getUri();

    byte[] getData();
}
