package com.sweetzpot.stravazpot;

/** The format of an uploaded file. */
public enum DataType {
    FIT("fit"), FIT_GZ("fit.gz"), TCX("tcx"), TCX_GZ("tcx.gz"), GPX("gpx"), GPX_GZ("gpx.gz");

    private final String text;

    DataType(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
