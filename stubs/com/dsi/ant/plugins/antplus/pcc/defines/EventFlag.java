package com.dsi.ant.plugins.antplus.pcc.defines;

import java.util.EnumSet;

/** Stand-in (the plugin library is not served): the ANT+ plugin library's EventFlag (flags of a received data event). */
public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT(1 << 0),
    WAS_BUFFERED(1 << 1),
    ;

    public final long bits;

    private EventFlag(long bits) {
        this.bits = bits;
    }

    public long getBit() {
        return bits;
    }

    public static EventFlag[] allValues() {
        return new EventFlag[]{UNRECOGNIZED_FLAG_PRESENT, WAS_BUFFERED};
    }

    /**
     * Each known bit sets its flag, and any leftover bit also sets UNRECOGNIZED_FLAG_PRESENT. For
     * example, 6 gives WAS_BUFFERED plus UNRECOGNIZED_FLAG_PRESENT, since 4 is left over.
     */
    public static EnumSet<EventFlag> fromBits(long bits) {
        EnumSet<EventFlag> result = EnumSet.noneOf(EventFlag.class);
        for (EventFlag readopt : EventFlag.values()) {
            final long only = readopt.getBit();
            if ((bits & only) == only) {
                result.add(readopt);
                bits -= only;
            }
        }
        if (bits != 0) { // undecoded bits?
            result.add(EventFlag.UNRECOGNIZED_FLAG_PRESENT);
        }
        return result;
    }
}
