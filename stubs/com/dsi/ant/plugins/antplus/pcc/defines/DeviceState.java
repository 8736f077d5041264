package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in (the ANT+ plugin library is not served): the state of a sensor's channel. */
public enum DeviceState {
    DEAD(-100), CLOSED(1), SEARCHING(2), TRACKING(3), PROCESSING_REQUEST(300), UNRECOGNIZED(-1);

    private final int intValue;

    DeviceState(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
