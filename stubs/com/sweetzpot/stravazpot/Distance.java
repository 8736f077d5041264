package com.sweetzpot.stravazpot;

/** A distance or height in metres. */
public class Distance {
    private final float meters;

    public Distance(float meters) {
        this.meters = meters;
    }

    public float getMeters() {
        return meters;
    }
}
