package unnamed;

public enum SignalLevel {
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

    SignalLevel(int i) {
        code = i;
    }

    /**
     * Same constants as values(), in declaration order.
     */
    public static SignalLevel[] getAll() {
        return new SignalLevel[]{NEW, GOOD, OK, LOW, CRITICAL, INVALID, UNRECOGNIZED};
    }

    /**
     * A linear scan, where any code with no matching constant yields UNRECOGNIZED.
     */
    public static SignalLevel fromCode(int code__) {
        for (SignalLevel level : SignalLevel.values()) {
            if (level.getCode() == code__) return level;
        }
        SignalLevel level = UNRECOGNIZED;
        level.code = code__;
        return level;
    }

    public int getCode() {
        return this.code;
    }
}
