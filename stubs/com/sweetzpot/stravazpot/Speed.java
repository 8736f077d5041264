package com.sweetzpot.stravazpot;

/** A speed in metres per second. */
public class Speed {
    private final float metersPerSecond;

    public Speed(float metersPerSecond) {
        this.metersPerSecond = metersPerSecond;
    }

    public float getMetersPerSecond() {
        return metersPerSecond;
    }
}
