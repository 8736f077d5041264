package unnamed;

import java.util.EnumSet;

public enum ParseFlag {
    UNRECOGNIZED_FLAG_PRESENT(1 << 0),
    WAS_BUFFERED(1 << 1),
    ;

    public final long bits;

    private ParseFlag(long bits) {
        this.bits = bits;
    }

    public long getBit() {
        return bits;
    }

    public static ParseFlag[] allValues() {
        return new ParseFlag[]{UNRECOGNIZED_FLAG_PRESENT, WAS_BUFFERED};
    }

    /**
     * Each known bit sets its flag, and any leftover bit also sets UNRECOGNIZED_FLAG_PRESENT. For
     * example, 6 gives WAS_BUFFERED plus UNRECOGNIZED_FLAG_PRESENT, since 4 is left over.
     */
    public static EnumSet<ParseFlag> fromBits(long bits) {
        EnumSet<ParseFlag> result = EnumSet.noneOf(ParseFlag.class);
        for (ParseFlag readopt : ParseFlag.values()) {
            final long only = readopt.getBit();
            if ((bits & only) == only) {
                result.add(readopt);
                bits -= only;
            }
        }
        if (bits != 0) { // undecoded bits?
            result.add(ParseFlag.UNRECOGNIZED_FLAG_PRESENT);
        }
        return result;
    }
}
