package unnamed;

public class TimeInstantConverter extends Converter implements ValueAccessor {
    public static final TimeInstantConverter INSTANCE = new TimeInstantConverter();

    @Override
    public Class<?> getType() {
        return TimeInstant.class;
    }

    @Override
    public long toMillis(Object obj, Clock chrono) {
        // Any object that is not a TimeInstant fails here with ClassCastException.
        return ((TimeInstant) obj).getMillis();
    }

    @Override
    public Clock convertValue(Object obj, Clock chrono) {
        // A clock passed in wins. Otherwise the clock comes from the instant's own chronology.
        if (chrono == null) {
            chrono = TimeUtils.resolveClock(((TimeInstant) obj).getChronology());
        }

        return chrono;
    }
}
