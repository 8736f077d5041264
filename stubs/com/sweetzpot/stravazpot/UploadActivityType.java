/*
 * Each constant carries the lower-case name that toString returns.
 */
package com.sweetzpot.stravazpot;

/** The activity kinds an upload can be given (Strava's lower-case names). */
public enum UploadActivityType {
    RIDE("ride"), RUN("run"), SWIM("swim"), WORKOUT("workout"), HIKE("hike"), WALK("walk"),
    NORDICSKI("nordicski"), ALPINESKI("alpineski"), BACKCOUNTRYSKI("backcountryski"),
    ICESKATE("iceskate"), INLINESKATE("inlineskate"), KITESURF("kitesurf"), ROLLERSKI("rollerski"),
    WINDSURF("windsurf"), SNOWBOARD("snowboard"), SNOWSHOE("snowshoe"), EBIKERIDE("ebikeride"),
    VIRTUALRIDE("virtualride");

    private final String text;

    UploadActivityType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
