package com.google.android.gms.wearable;

import com.google.android.gms.common.data.Freezable;

/** Stand-in for play-services-wearable's DataEvent (not served). */
public interface DataEvent extends Freezable<DataEvent> {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
