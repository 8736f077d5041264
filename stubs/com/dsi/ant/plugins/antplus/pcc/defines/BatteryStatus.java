package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in (the plugin library is not served): the ANT+ plugin library's BatteryStatus (battery state of a sensor's common data page). */
public enum BatteryStatus {
    NEW(1),
    GOOD(2),
    OK(3),
    LOW(4),
    CRITICAL(5),
    INVALID(7),
    /**
     * -1 is kept for codes with no matching constant. No constant has code 6.
     */
    UNRECOGNIZED(-1);

    public int code;

    BatteryStatus(int i) {
        code = i;
    }

    /**
     * Same constants as values(), in declaration order.
     */
    public static BatteryStatus[] getAll() {
        return new BatteryStatus[]{NEW, GOOD, OK, LOW, CRITICAL, INVALID, UNRECOGNIZED};
    }

    /**
     * A linear scan, where any code with no matching constant yields UNRECOGNIZED.
     */
    public static BatteryStatus fromCode(int code__) {
        for (BatteryStatus level : BatteryStatus.values()) {
            if (level.getCode() == code__) return level;
        }
        BatteryStatus level = UNRECOGNIZED;
        level.code = code__;
        return level;
    }

    public int getCode() {
        return this.code;
    }
}
