package com.github.javiersantos.piracychecker;

import android.content.Context;

import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;

/**
 * Stand-in for the piracy checker library (com.github.javiersantos:piracychecker, served only by
 * JitPack). It plays a licence server that always refuses: start() reports NOT_LICENSED to the
 * callback and never calls allow(). The settings it is given change nothing.
 */
public class PiracyChecker {

    private PiracyCheckerCallback callback;

    public PiracyChecker(Context context) {
    }

    public PiracyChecker enableGooglePlayLicensing(String licenseKeyBase64) {
        return this;
    }

    public PiracyChecker enableInstallerId(InstallerID installerId) {
        return this;
    }

    public PiracyChecker enableUnauthorizedAppsCheck(boolean enable) {
        return this;
    }

    public PiracyChecker display(Display display) {
        return this;
    }

    public PiracyChecker withActivityColors(int colorPrimary, int colorPrimaryDark, boolean lightStatusBar) {
        return this;
    }

    public PiracyChecker callback(PiracyCheckerCallback callback) {
        this.callback = callback;
        return this;
    }

    /** Runs the check: this stand-in's licence server refuses every request. */
    public void start() {
        if (callback != null) {
            callback.doNotAllow(PiracyCheckerError.NOT_LICENSED, null);
        }
    }
}
