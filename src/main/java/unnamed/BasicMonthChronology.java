/*
 * Supplies Gregorian-style month arithmetic for a chronology: month lengths, month-start offsets
 * within a year, month lookup from an instant, whole-year differences, and year changes that keep
 * the day of year. Each method branches on isLeapYear and picks between paired common and leap
 * tables, so each pair must stay in step. Year-relative values are measured from
 * getYearMillis(year), which is subtracted before comparing.
 */
package unnamed;

/**
 * Chronology base with the standard month lengths, where February has
 * 29 days in leap years.
 *
 */
public abstract class BasicMonthChronology extends Chronology2 
{
    public static final int[] DAYS_PER_MONTH = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    public static final int[] DAYS_PER_MONTH_LEAP = {
        31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    /**
     * Millisecond offset of each month's first day from the start of its year, filled by the
     * static block below; index 0 stays 0 for January.
     */
    public static final long[] MONTH_START_MILLIS = new long[12];
    public static final long[] MONTH_START_MILLIS_LEAP = new long[12];

	static {
        long year = 0;
        long yearLeap = 0;
        // Stops at 11 because each step writes the next month's start; e.g. after January, index 1
        // holds 31 * 86400000 = 2678400000.
        for (int mon=0; mon < 11; mon++) {
            year   += (DAYS_PER_MONTH[mon]    * 86400000L);
            yearLeap += (DAYS_PER_MONTH_LEAP[mon] * 86400000L);
            MONTH_START_MILLIS[mon + 1] = year;
            MONTH_START_MILLIS_LEAP[mon + 1] = yearLeap;
        }
	}

    @Override
    public int getMinimumMonthDays(long instant, int year) {
    	if(year > 28 || year < 1) {
    		return this.getDaysInMonthMax(instant);
    	}
        return 28;
    }

    @Override
    public long getMonthDifference(long minuend, long subtrahend) {
        int minuendYear = this.getYear(minuend);
        int subtrahendYear = this.getYear(subtrahend);

        // Each instant is reduced to its offset within its own year, so the result counts whole
        // years between the two. Example: a subtrahend on March 1 of a leap year is 60 days in,
        // and a minuend on March 1 of a common year is 59 days in; the subtrahend drops a day to
        // 59, the offsets match, and the year gap is not decremented.
        minuend -= getYearMillis(minuendYear);
        subtrahend -= getYearMillis(subtrahendYear);

        // 5097600000 ms = 59 days: adjust for a leap day that only one of
        // the two years has before the compared instant.
        if (subtrahend >= 5097600000L) {
            if (this.isLeapYear(subtrahendYear)) {
                if (!this.isLeapYear(minuendYear)) {
                    subtrahend -= 86400000L;
                }
            } else if (minuend >= 5097600000L && this.isLeapYear(minuendYear)) {
                minuend -= 86400000L;
            }
        }

        // whole years
        int difference = (minuendYear - subtrahendYear);
        // one less if the remainder of the minuend is shorter
        if (minuend < subtrahend) {
            difference--;
        }

        return difference;
    }
    
    //-----------------------------------------------------------------------
    @Override
    public long setYear(long instant, int year) {
        int thisYear = getYear(instant);
        int thisDayOfYear = getDayOfYear(instant, thisYear);
        int millisOfDay = getMillisOfDay(instant);
        // Days after 59 lie past February 28, so the day of year shifts by one when exactly one of
        // the two years is leap; e.g. March 1 is day 61 in a leap year and becomes day 60 in a
        // common year. The time of day is kept and added back.
        if (thisDayOfYear > 59) {
            if (this.isLeapYear(thisYear)) {
                if (!this.isLeapYear(year)) {
                    // This year is leap, but target year is not.
                    thisDayOfYear--;
                } 
            } else if (this.isLeapYear(year)) {
                // This year is not leap, but target year is.
                thisDayOfYear++;
            }
        }
        return getYearMonthDayMillis(year, 1, thisDayOfYear) + millisOfDay;
    }

    @Override
    public int getDaysInYearMonth(int year, int month) {
        if (isLeapYear(year)) {
            // month is 1-based; a value outside 1..12 throws ArrayIndexOutOfBoundsException.
            return DAYS_PER_MONTH_LEAP[month - 1];
        } else {
            return DAYS_PER_MONTH[month - 1];
        }
    }

    @Override
    public int getMonthOfYear(long millis, int year) {
        // Time since the start of the year in units of 1024 ms.
        int i = (int) ((millis - getYearMillis(year)) >> 10);

        // Thresholds are month starts in 1024 ms units, tested as a binary search that first
        // splits at July; e.g. 2615625 * 1024 = 2678400000 ms = 31 days, the start of February,
        // and 5062500 units = 60 days marks March in leap years. Offsets below February, negative
        // ones included, fall through to 1.
        if (this.isLeapYear(year)) {
            if (i >= 15356250) {
                if (i < 23118750) {
                    if (i < 17971875) {
                        return 7;
                    }
                    if (i < 20587500) {
                        return 8;
                    }
                    return 9;
                }
                if (i < 25734375) {
                    return 10;
                }
                if (i < 28265625) {
                    return 11;
                }
                return 12;
            }
            if (i >= 7678125) {
                if (i < 10209375) {
                    return 4;
                }
                if (i < 12825000) {
                    return 5;
                }
                return 6;
            }
            if (i >= 2615625) {
                if (i < 5062500) {
                    return 2;
                }
                return 3;
            }
        } else {
            if (i >= 15271875) {
                if (i < 23034375) {
                    if (i < 17887500) {
                        return 7;
                    }
                    if (i < 20503125) {
                        return 8;
                    }
                    return 9;
                }
                if (i < 25650000) {
                    return 10;
                }
                if (i < 28181250) {
                    return 11;
                }
                return 12;
            }
            if (i >= 7593750) {
                if (i < 10125000) {
                    return 4;
                }
                if (i < 12740625) {
                    return 5;
                }
                return 6;
            }
            if (i >= 2615625) {
                if (i < 4978125) {
                    return 2;
                }
                return 3;
            }
        }
        return 1;
    }

    @Override
    public long getMonthStartMillis(int year, int month) {
        // Returns an offset from the start of the year, not an absolute instant.
        return this.isLeapYear(year)
            ? MONTH_START_MILLIS_LEAP[month - 1]
            : MONTH_START_MILLIS[month - 1];
    }

    @Override
    public boolean isLeapDay(long instant) {
        // True only on a 29th day whose month the monthOfYear field reports as leap.
        return dayOfMonth().get(instant) == 29 && monthOfYear().isLeap(instant);
    }

    public BasicMonthChronology(ChronologyBase base, Object param, int minDaysInFirstWeek) {
        super(base, param, minDaysInFirstWeek);
    }

}
