/*
 * Holds only string, float, float-array and string-array values; the library's DataMap also takes
 * ints, longs, booleans, nested maps and more.
 */
package com.google.android.gms.wearable;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Stand-in for play-services-wearable's DataMap (not served): a map of typed values kept in a
 * Bundle, written to bytes when a data item is put and read back on the receiving side.
 */
public class DataMap {
    private final Bundle values;

    public DataMap() {
        this(new Bundle());
    }

    private DataMap(Bundle values) {
        this.values = values;
    }

    public int size() {
        return values.size();
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }

    public void putFloat(String key, float value) {
        values.putFloat(key, value);
    }

    public float getFloat(String key) {
        return values.getFloat(key);
    }

    public float getFloat(String key, float defaultValue) {
        return values.getFloat(key, defaultValue);
    }

    public void putFloatArray(String key, float[] value) {
        values.putFloatArray(key, value);
    }

    public float[] getFloatArray(String key) {
        return values.getFloatArray(key);
    }

    public void putStringArray(String key, String[] value) {
        values.putStringArray(key, value);
    }

    public String[] getStringArray(String key) {
        return values.getStringArray(key);
    }

    public byte[] toByteArray() {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(values);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return new DataMap(parcel.readBundle(DataMap.class.getClassLoader()));
        } finally {
            parcel.recycle();
        }
    }
}
