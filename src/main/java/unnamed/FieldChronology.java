/*
 * Supplies a chronology's time fields and durations by pairing a field kind with a duration kind
 * through BasicTimeField and BasicTimeDuration. It also builds instants by adding amounts one
 * field at a time. addPeriodToMillis starts from a given instant and the two getMillisFromDateTime
 * methods start from zero. Each passes the running value through a chain of add calls. The
 * date-time builders take their fields from accessors such as dayField and hourField, so
 * overriding an accessor in a subclass changes both the field it exposes and what those builders
 * return.
 */
package unnamed;

import java.io.Serializable;

public abstract class FieldChronology extends Clock implements Serializable {

    /**
     * Folds the period in index order: field type i is resolved against this chronology, and its
     * add gets the running instant and value i. A period of size zero returns millis unchanged.
     */
    @Override
    public long addPeriodToMillis(PeriodValues period, long millis) {
        int size = period.size();
        for (int i = 0; i < size; i++) {
            millis = period.getFieldType(i).getField(this).add(millis, period.getValue(i));
        }
        return millis;
    }

    /**
     * Adds dayOfMonth, monthOfYear, hourOfDay and then m, in that order, onto instant 0, each as
     * an amount on the running instant; m goes through weekField, so it counts weeks.
     */
    @Override
    public long getMillisFromDateTime4(int dayOfMonth, int monthOfYear, int hourOfDay, int m)
            throws IllegalArgumentException {
        // Assemble the date fields.

        long instant = 0;
        instant = dayField().add(instant, dayOfMonth);
        instant = monthOfYearField().add(instant, monthOfYear);
        instant = hourField().add(instant, hourOfDay);

        instant = weekField().add(instant, m);
        return instant;
    }

    /**
     * Same chain as the four-argument form, then halfday, minute, second and millisecond adds.
     * halfDay is added through its own field on top of hourOfDay, so hourOfDay 1 with halfDay 1
     * adds one hour and one halfday.
     */
    @Override
    public long getMillisFromDateTime7(int dayOfMonth, int monthOfYear, int hourOfDay, int halfDay, int minuteOfHour,
                                       int second, int millisOfSecond)
            throws IllegalArgumentException {
        // Assemble the date fields.

        long instant = 0;
        instant = dayField().add(instant, dayOfMonth);
        instant = monthOfYearField().add(instant, monthOfYear);
        instant = hourField().add(instant, hourOfDay);

        instant = halfdayField().add(instant, halfDay);
        instant = minuteField().add(instant, minuteOfHour);
        instant = secondField().add(instant, second);
        instant = millisField().add(instant, millisOfSecond);
        return instant;
    }

    /**
     * Century and year-of-century fields share centuryDuration.
     */
    @Override
    public TimeField centuryField() {
        return BasicTimeField.getInstance(TimeFieldKind.century(), centuryDuration());
    }

    @Override
    public TimeField yearOfCenturyField() {
        return BasicTimeField.getInstance(TimeFieldKind.yearOfCentury(), centuryDuration());
    }

    @Override
    public TimeDuration centuryDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.centuries());
    }

    @Override
    public TimeField yearField() {
        return BasicTimeField.getInstance(TimeFieldKind.year(), yearDuration());
    }

    @Override
    public TimeDuration yearDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.years());
    }

    /**
     * Weekyear and week-of-weekyear both pair with weekyearDuration.
     */
    @Override
    public TimeField weekyearField() {
        return BasicTimeField.getInstance(TimeFieldKind.weekyear(), weekyearDuration());
    }

    @Override
    public TimeField weekOfWeekyearField() {
        return BasicTimeField.getInstance(TimeFieldKind.weekOfWeekyear(), weekyearDuration());
    }

    @Override
    public TimeDuration weekyearDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.weekyears());
    }

    /**
     * Day, day-of-week and day-of-year fields all use dayDuration.
     */
    @Override
    public TimeField dayField() {
        return BasicTimeField.getInstance(TimeFieldKind.day(), dayDuration());
    }

    @Override
    public TimeField dayOfWeekField() {
        return BasicTimeField.getInstance(TimeFieldKind.dayOfWeek(), dayDuration());
    }

    @Override
    public TimeField dayOfYearField() {
        return BasicTimeField.getInstance(TimeFieldKind.dayOfYear(), dayDuration());
    }

    @Override
    public TimeDuration dayDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.days());
    }

    @Override
    public TimeDuration millisDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.millis());
    }

    @Override
    public TimeField millisField() {
        return BasicTimeField.getInstance(TimeFieldKind.millis(), millisDuration());
    }

    @Override
    public TimeField secondField() {
        return BasicTimeField.getInstance(TimeFieldKind.second(), secondDuration());
    }

    @Override
    public TimeField minuteField() {
        return BasicTimeField.getInstance(TimeFieldKind.minute(), minuteDuration());
    }

    @Override
    public TimeField hourField() {
        return BasicTimeField.getInstance(TimeFieldKind.hour(), hourDuration());
    }

    /**
     * minuteOfHourField pairs with hourDuration, while minuteField and secondOfMinuteField use the
     * minute and second durations.
     */
    @Override
    public TimeField minuteOfHourField() {
        return BasicTimeField.getInstance(TimeFieldKind.minuteOfHour(), hourDuration());
    }

    @Override
    public TimeField secondOfMinuteField() {
        return BasicTimeField.getInstance(TimeFieldKind.secondOfMinute(), secondDuration());
    }

    @Override
    public TimeDuration hourDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.hours());
    }

    @Override
    public TimeField halfdayField() {
        return BasicTimeField.getInstance(TimeFieldKind.halfday(), halfdayDuration());
    }

    @Override
    public TimeDuration halfdayDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.halfdays());
    }

    /**
     * The clock-hour and hour-of-halfday variants reuse hourDuration, as hourField does.
     */
    @Override
    public TimeField clockhourOfDayField() {
        return BasicTimeField.getInstance(TimeFieldKind.clockhourOfDay(), hourDuration());
    }

    @Override
    public TimeDuration minuteDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.minutes());
    }

    @Override
    public TimeField clockhourOfHalfdayField() {
        return BasicTimeField.getInstance(TimeFieldKind.clockhourOfHalfday(), hourDuration());
    }

    @Override
    public TimeField hourOfHalfdayField() {
        return BasicTimeField.getInstance(TimeFieldKind.hourOfHalfday(), hourDuration());
    }

    @Override
    public TimeDuration secondDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.seconds());
    }

    @Override
    public TimeDuration weekDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.weeks());
    }

    @Override
    public TimeField weekField() {
        return BasicTimeField.getInstance(TimeFieldKind.week(), weekDuration());
    }

    /**
     * Returns a field, not a duration, of kind dayOfWeekDuration, paired with weekDuration.
     */
    @Override
    public TimeField dayOfWeekDuration() {
        return BasicTimeField.getInstance(TimeFieldKind.dayOfWeekDuration(), weekDuration());
    }

    /**
     * eraField is paired with monthDuration, the same duration monthField uses.
     */
    @Override
    public TimeField eraField() {
        return BasicTimeField.getInstance(TimeFieldKind.era(), monthDuration());
    }

    @Override
    public TimeField monthField() {
        return BasicTimeField.getInstance(TimeFieldKind.month(), monthDuration());
    }

    @Override
    public TimeDuration monthDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.months());
    }

    /**
     * monthOfYearField pairs with yearOfEraDuration rather than yearDuration.
     */
    @Override
    public TimeField monthOfYearField() {
        return BasicTimeField.getInstance(TimeFieldKind.monthOfYear(), yearOfEraDuration());
    }

    @Override
    public TimeDuration yearOfEraDuration() {
        return BasicTimeDuration.getInstance(TimeDurationKind.yearsOfEra());
    }
}
