package com.github.javiersantos.piracychecker.enums;

/** Stand-in for the piracy checker library's accepted installers (see PiracyChecker). */
public enum InstallerID {
    GOOGLE_PLAY
}
