package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;

/**
 * Base converter providing default millisecond and chronology handling.
 */
public abstract class Converter implements TypeHolder {

    /**
     * Default implementation ignores the object and the chronology.
     *
     * @param object the Object to convert
     * @param chrono the chronology to use
     * @return the millisecond instant
     */
    public long toMillis(Object object, Chronology chrono) {
        // Ignores both arguments, so every object converts to the current time.
        return DateTimeUtils.currentTimeMillis();
    }

    /**
     * Default implementation ignores the object and derives the chronology from the given one.
     *
     * @param object the Object to convert
     * @param chrono the chronology to use
     * @return the chronology
     */
    public Chronology convertValue(Object object, Chronology chrono) {
        // The object is ignored, and only the given chronology decides the result.
        return DateTimeUtils.getChronology(chrono);
    }

    @Override
    public String toString() {
        // Prints "null" when no type is set instead of throwing.
        return "Converter["
                + (getType() == null ? "null" : getType().getName())
                + "]";
    }
}
