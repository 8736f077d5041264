package com.sweetzpot.stravazpot;

/** A Strava call that failed. */
public class StravaAPIException extends RuntimeException {
    public StravaAPIException(Throwable cause) {
        super(cause);
    }
}
