/*
 * Wraps a date-time field so that the value iSkip never appears. Wrapped values at or below iSkip
 * are shown one lower on read and shifted back up on write, and writing iSkip itself throws.
 */
package unnamed;

/**
 * 
 * Si minValue es menos que skipValue disminuye en 1
 * Si minValue es igual que skipValue aumenta en 1 uno
 * 
 */
public final class SkipDateTimeField extends DecoratedDateTimeField {

    public final Chronology iChronology;
    public final int iSkip;
    public transient int iMin;

    public SkipDateTimeField(Chronology chronology, DateTimeField field) {
        this(chronology, field, 0);
    }

    public SkipDateTimeField(Chronology chronology, DateTimeField field, int skip) {
        super(field);
        iChronology = chronology;
        // Adjusts the minimum to the shifted scale: a wrapped minimum of 1 with skip 3 becomes 0,
        // while a minimum equal to skip becomes skip + 1.
        int min = super.p();
        if (min < skip) {
            iMin = min - 1;
        } else if (min == skip) {
            iMin = min + 1;
        } else {
            iMin = min;
        }
        iSkip = skip;
    }

    @Override
    public int c(long instant) {
        // With skip 0, a wrapped 0 reads as -1 and a wrapped 1 reads as 1, so 0 is never returned.
        int value = super.c(instant);
        if (value <= iSkip) {
            value--;
        }
        return value;
    }

    @Override
    public int p() {
        return iMin;
    }

    @Override
    public long C(long instant, int value) {
        FieldUtils.h(this, value, iMin, o());
        // The inverse of c: with skip 0, a value of -1 is stored as wrapped 0, and a value of 0
        // throws IllegalFieldValueException.
        if (value <= iSkip) {
            if (value == iSkip) {
                throw new IllegalFieldValueException(DateTimeFieldType.x(), Integer.valueOf(value), null, null);
            }
            value++;
        }
        return super.C(instant, value);
    }
}
