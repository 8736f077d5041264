package com.sweetzpot.stravazpot;

/** Summed figures of a set of activities. */
public class Totals {
    int count;
    float distance;
    long movingTime;
    long elapsedTime;
    float elevationGain;

    public int getCount() {
        return count;
    }

    public Distance getDistance() {
        return new Distance(distance);
    }

    public Time getMovingTime() {
        return new Time(movingTime);
    }

    public Time getElapsedTime() {
        return new Time(elapsedTime);
    }

    public Distance getElevationGain() {
        return new Distance(elevationGain);
    }
}
