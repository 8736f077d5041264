package com.github.javiersantos.piracychecker.enums;

/** Stand-in for the piracy checker library's description of an unauthorised app (see PiracyChecker). */
public class PirateApp {
}
