package com.sweetzpot.stravazpot;

/** Strava refused the token (401): the athlete must log in again. */
public class StravaUnauthorizedException extends RuntimeException {
}
