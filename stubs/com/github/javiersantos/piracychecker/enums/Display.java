package com.github.javiersantos.piracychecker.enums;

/** Stand-in for the piracy checker library's way of showing a refusal (see PiracyChecker). */
public enum Display {
    DIALOG, ACTIVITY
}
