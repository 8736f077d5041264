package unnamed;

import org.joda.convert.ToString;
import org.joda.time.DurationFieldType;
import org.joda.time.PeriodType;
import org.joda.time.ReadableInstant;
import org.joda.time.base.BaseSingleFieldPeriod;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * An immutable period measured in days.
 */
public final class DaysValue extends BaseSingleFieldPeriod {

    /**
     * Constant representing zero.
     */
    public static final DaysValue ZERO = new DaysValue(0);
    /**
     * Constant representing one.
     */
    public static final DaysValue ONE = new DaysValue(1);
    /**
     * Constant representing two.
     */
    public static final DaysValue TWO = new DaysValue(2);
    /**
     * Constant representing three.
     */
    public static final DaysValue THREE = new DaysValue(3);
    /**
     * Constant representing four.
     */
    public static final DaysValue FOUR = new DaysValue(4);
    /**
     * Constant representing five.
     */
    public static final DaysValue FIVE = new DaysValue(5);
    /**
     * Constant representing six.
     */
    public static final DaysValue SIX = new DaysValue(6);
    /**
     * Constant representing seven.
     */
    public static final DaysValue SEVEN = new DaysValue(7);
    /**
     * Constant representing the maximum number of days that can be stored in this class.
     */
    public static final DaysValue MAX = new DaysValue(Integer.MAX_VALUE);
    /**
     * Constant representing the minimum number of days that can be stored in this class.
     */
    public static final DaysValue MIN = new DaysValue(Integer.MIN_VALUE);
    /**
     * Period format restricted to days.
     */
    public static final PeriodFormatter FORMATTER = ISOPeriodFormat.standard().withParseType(PeriodType.days());

    /**
     * Factory method that returns an instance with the specified number of
     * days, reusing the shared constants where possible.
     *
     * @param days the number of days, may be negative
     * @return the period in days
     */
    public static DaysValue ofDays(int days) {
        // The values 0–7 and the two int extremes return shared constants. Any other value gets a
        // new instance, so equal periods are not always the same object.
        switch (days) {
            case 0:
                return DaysValue.ZERO;
            case 1:
                return DaysValue.ONE;
            case 2:
                return DaysValue.TWO;
            case 3:
                return DaysValue.THREE;
            case 4:
                return DaysValue.FOUR;
            case 5:
                return DaysValue.FIVE;
            case 6:
                return DaysValue.SIX;
            case 7:
                return DaysValue.SEVEN;
            case Integer.MAX_VALUE:
                return DaysValue.MAX;
            case Integer.MIN_VALUE:
                return DaysValue.MIN;
        }
        return new DaysValue(days);
    }

    /**
     * Creates a period representing the number of whole days
     * between the two specified instants.
     *
     * @param start the start instant
     * @param end   the end instant
     * @return the period in days
     */
    public static DaysValue daysBetween(ReadableInstant start, ReadableInstant end) {
        // The day count comes from SingleFieldPeriod.between; the result goes through ofDays so
        // the shared constants are reused.
        int amount = BaseSingleFieldPeriod.between(start, end, DurationFieldType.days());
        return DaysValue.ofDays(amount);
    }

    /**
     * Creates an instance representing the specified number of days.
     *
     * @param days number of days in the period
     */
    public DaysValue(int days) {
        super(days);
    }

    /**
     * Gets the duration field type of the period, which is days.
     *
     * @return the days duration field type
     */
    @Override
    public DurationFieldType getFieldType() {
        return DurationFieldType.days();
    }

    /**
     * Gets the number of days that this period represents.
     *
     * @return the number of days in the period
     */
    public int getDays() {
        return getValue();
    }

    /**
     * Gets the value as a string such as {@code P5D}.
     *
     * @return the value as an ISO8601 string
     */
    @Override
    @ToString
    public String toString() {
        // Builds the ISO form from the raw value. For example, 5 gives "P5D" and -3 gives "P-3D".
        return "P" + String.valueOf(getValue()) + "D";
    }

    /**
     * Returns the days-only period type.
     *
     * @return the days period type
     */
    @Override
    public PeriodType getPeriodType() {
        // This returns the days-only type, the same one FORMATTER is restricted to.
        return PeriodType.days();
    }

}
