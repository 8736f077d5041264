package unnamed;

import org.joda.convert.ToString;

public abstract class InstantFieldsBase extends BaseInstant implements ReadableInstantLike {

    /**
     * @return the string form given by the superclass
     */
    @Override
    @ToString
    public String toString() {
        return super.toString();
    }

    /**
     * Gets the day of week field value.
     *
     * @return the day of week
     */
    public int getDayOfWeek() {
        // Computed from the millisecond instant in this instant's chronology, so the result
        // follows its calendar and time zone.
        return getChronology().dayOfWeek().get(getMillis());
    }

    /**
     * Gets the day of year field value.
     *
     * @return the day of year
     */
    public int getDayOfYear() {
        // Uses the same chronology as getDayOfWeek, so both fields stay consistent for one
        // instant.
        return getChronology().dayOfYear().get(getMillis());
    }
}
