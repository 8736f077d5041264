/*
 * Converts Joda-Time ReadableInstant objects into millisecond values and chronologies; the class
 * exposes one shared INSTANCE.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.ReadableInstant;

public class TimeInstantConverter extends Converter implements ValueAccessor {
    public static final TimeInstantConverter INSTANCE = new TimeInstantConverter();

    @Override
    public Class<?> getType() {
        return ReadableInstant.class;
    }

    @Override
    public long toMillis(Object obj, Chronology chrono) {
        // Any object that is not a ReadableInstant fails here with ClassCastException.
        return ((ReadableInstant) obj).getMillis();
    }

    @Override
    public Chronology convertValue(Object obj, Chronology chrono) {
        // A chronology passed in wins; otherwise the instant's own is used, with getChronology
        // giving ISO when that is null.
        if (chrono == null) {
            chrono = DateTimeUtils.getChronology(((ReadableInstant) obj).getChronology());
        }

        return chrono;
    }
}
