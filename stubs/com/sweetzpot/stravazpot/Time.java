package com.sweetzpot.stravazpot;

/** A duration or a moment, in seconds. */
public class Time {
    private final long seconds;

    public Time(long seconds) {
        this.seconds = seconds;
    }

    public static Time seconds(long seconds) {
        return new Time(seconds);
    }

    public long getSeconds() {
        return seconds;
    }
}
