/*
 * Implements the month-of-year field over a chronology, with values from 1 to the chronology's
 * maximum month. Setting or adding months keeps the time of day and clamps the day of the month to
 * the length of the target month. Adding works on a zero-based month index split into a year carry
 * and a month. Differences count whole months, adjusting for month ends and for the time within
 * the month.
 */
package unnamed;

public class MonthDayField extends UnitDateTimeField {
	public final Chronology2 chronology;
	public final int targetValue;
	public final int monthCount;

	public MonthDayField(Chronology2 chronology, int targetValue) {
		super(DateTimeFieldType.monthOfYear(), chronology.getAverageMillisPerMonth());
		this.chronology = chronology;
		monthCount = chronology.getMaxMonth();
		this.targetValue = targetValue;
	}

	@Override
	public boolean isLeap(long millis) {
		int y = chronology.getYear(millis);
		if (chronology.isLeapYear(y) == false) {
			return false;
		}
		int m = chronology.getMonthOfYear(millis, y);
		return (m == targetValue);
	}

	@Override
	public long roundFloor(long instant) {
		final Chronology2 chrono = chronology;
		final int year = chrono.getYear(instant);
		final int month = chrono.getMonthOfYear(instant, year);
		return chrono.getYearMonthMillis(year, month);
	}

	@Override
	public int get(long instant) {
		return chronology.getMonth(instant);
	}

	@Override
	public long set(long instant, int value) {
		// Out-of-range values are rejected before any date arithmetic is done.
		FieldChecks.verifyValueBounds(this, value, 1, monthCount);
		final int thisYear = chronology.getYear(instant);
		int thisDom = chronology.getDayOfMonthForYear(instant, thisYear);
		final int maxDom = chronology.getDaysInYearMonth(thisYear, value);
		// The day is clamped, e.g. day 31 set into a 30-day month gives day 30.
		if (thisDom > maxDom) {
			thisDom = maxDom;
		}
		return chronology.getYearMonthDayMillis(thisYear, value, thisDom) + chronology.getMillisOfDay(instant);
	}

	@Override
	public long add(long instant, int months) {
		if (months == 0) {
			return instant;
		}
		final long timePart = chronology.getMillisOfDay(instant);
		final int thisYear = chronology.getYear(instant);
		final int thisMonth = chronology.getMonthOfYear(instant, thisYear);
		int yearToUse;
		// Zero-based index: with 12 months, November plus 3 gives 10+3=13, so the year carries 1
		// and the month is 13%12+1=2.
		int wrappedMonth = thisMonth - 1 + months;
		// Negative case, e.g. March minus 5: index 2-5=-3, the signs of 7 and -5 differ, so the
		// year goes +1 and the index becomes -15. Then -15/12-1=-2 brings the year to one before,
		// and 12-(15%12)+1 gives month 10.
		if (thisMonth > 0 && wrappedMonth < 0) {
			if (Math.signum(monthCount + months) == Math.signum(months)) {
				yearToUse = thisYear - 1;
				wrappedMonth += monthCount;
			} else {
				yearToUse = thisYear + 1;
				wrappedMonth -= monthCount;
			}
		} else {
			yearToUse = thisYear;
		}
		if (wrappedMonth >= 0) {
			yearToUse += (wrappedMonth / monthCount);
			wrappedMonth = (wrappedMonth % monthCount) + 1;
		} else {
			yearToUse += (wrappedMonth / monthCount) - 1;
			wrappedMonth = (Math.abs(wrappedMonth) % monthCount);
			if (wrappedMonth == 0) {
				wrappedMonth = monthCount;
			}
			wrappedMonth = monthCount - wrappedMonth + 1;
			// A result of month 1 means the index fell on an exact year boundary, so one year of
			// the borrow is given back.
			if (wrappedMonth == 1) {
				yearToUse += 1;
			}
		}
		final int thisDom = chronology
				.getDayOfMonth(instant, thisYear, thisMonth);
		final int maxDom = chronology.getDaysInYearMonth(yearToUse,
				wrappedMonth);
		if (thisDom > maxDom) {
			instant = chronology.getYearMonthDayMillis(yearToUse, wrappedMonth, maxDom);
		} else {
			instant = chronology.getYearMonthDayMillis(yearToUse, wrappedMonth, thisDom);
		}
		return instant + timePart;
	}

	@Override
	public long addDuration(long instant, long months) {
		final int amount = (int) months;
		// Amounts that fit in an int go through add; only larger ones use the long arithmetic
		// below.
		if (amount == months) {
			return add(instant, amount);
		}
		final long timePart = chronology.getMillisOfDay(instant);
		final int thisYear = chronology.getYear(instant);
		final int thisMonth = chronology.getMonthOfYear(instant, thisYear);
		long yearToUse;
		long wrappedMonth = thisMonth - 1 + months;
		if (wrappedMonth >= 0) {
			yearToUse = thisYear + (wrappedMonth / monthCount);
			wrappedMonth = (wrappedMonth % monthCount) + 1;
		} else {
			yearToUse = thisYear + (wrappedMonth / monthCount) - 1;
			wrappedMonth = (int) (Math.abs(wrappedMonth) % monthCount);
			if (wrappedMonth == 0) {
				wrappedMonth = monthCount;
			}
			wrappedMonth = monthCount - wrappedMonth + 1;
			if (wrappedMonth == 1) {
				yearToUse += 1;
			}
		}
		// The year is checked in long before the int casts below, so an amount too large for the
		// chronology throws instead of wrapping.
		if (yearToUse < chronology.getMinYear()
				|| yearToUse > chronology.getMaxYear()) {
			throw new IllegalArgumentException("Magnitude of add amount is too large: " + months);
		}
		final int thisDom = chronology.getDayOfMonth(instant, thisYear, thisMonth);
		final int maxDom = chronology.getDaysInYearMonth((int) yearToUse, (int) wrappedMonth);
		return chronology.getYearMonthDayMillis((int) yearToUse, (int) wrappedMonth,
				thisDom > maxDom ? maxDom : thisDom) + timePart;
	}

	@Override
	public long getDifferenceAsLong(long minuendInstant, long subtrahendInstant) {
		if (minuendInstant < subtrahendInstant) {
			// An earlier minuend is handled by swapping the arguments and negating.
			return -getDifference(subtrahendInstant, minuendInstant);
		}

		int minuendYear = chronology.getYear(minuendInstant);
		int minuendMonth = chronology.getMonthOfYear(minuendInstant, minuendYear);
		int subtrahendYear = chronology.getYear(subtrahendInstant);
		int subtrahendMonth = chronology.getMonthOfYear(subtrahendInstant, subtrahendYear);
		// Counts calendar months first, then subtracts one if the minuend lies earlier in its
		// month than the subtrahend does in its own.
		long difference = ((long) (minuendYear - subtrahendYear) * monthCount) + (minuendMonth)
				- (subtrahendMonth);

		int minuendDom = chronology.getDayOfMonth(minuendInstant, minuendYear, minuendMonth);
		int maxDom = chronology.getDaysInYearMonth(minuendYear, minuendMonth);

		// When the minuend is on the last day of its month, a later subtrahend day is pulled back
		// to it. With a 28-day month 2, day 28 of month 2 minus day 31 of month 1 then counts as
		// one month rather than zero.
		if (minuendDom == maxDom) {
			int subtrahendArrivalDom = chronology.getDayOfMonth(subtrahendInstant, subtrahendYear, subtrahendMonth);
			if (subtrahendArrivalDom > minuendDom) {
				subtrahendInstant = chronology.dayOfMonth().set(subtrahendInstant, minuendDom);
			}
		}

		long minuendMillis = minuendInstant - chronology.getYearMonthMillis(minuendYear, minuendMonth);
		long subtrahendMillis = subtrahendInstant - chronology.getYearMonthMillis(subtrahendYear, subtrahendMonth);

		if (minuendMillis < subtrahendMillis) {
			difference--;
		}

		return difference;
	}

	@Override
	public long remainder(long duration) {
		// The remainder is the time elapsed since the start of the instant's month.
		return duration - roundFloor(duration);
	}

	@Override
	public DurationField getRangeDurationField() {
		return chronology.years();
	}

	@Override
	public DurationField getDurationField2() {
		return chronology.months();
	}

	@Override
	public int getMinimumValue() {
		return 1;
	}

	@Override
	public int getMaximumValue() {
		return monthCount;
	}

	@Override
	public boolean isLenient() {
		return false;
	}
}
