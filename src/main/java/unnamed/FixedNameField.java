/*
 * Models a date-time field with the single value 1, whose text is a fixed name: reads always give
 * 1, writes accept only 1 and leave the instant unchanged, and the range of that value spans every
 * representable instant.
 */
package unnamed;

import java.util.Locale;

/**
 * A simple field that only has a name.
 *
 */
public final class FixedNameField extends DateTimeField2 
{
    public final String fixedName;

    public FixedNameField(String name) 
    {
        super(FieldType.defaultType());
        fixedName = name;
    }

    @Override
    public boolean isLenient() {
        return false;
    }

    @Override
    public int get(long instant) {
        return 1;
    }

    @Override
    public long set(long instant, int value) {
        // Throws unless value is exactly 1; the instant is returned untouched since there is
        // nothing to change.
        FieldBounds.verify(this, value, 1, 1);
        return instant;
    }

    @Override
    public long roundFloor(long instant) {
        // The one value covers all time, so flooring goes to Long.MIN_VALUE and ceiling to
        // Long.MAX_VALUE.
        return Long.MIN_VALUE;
    }

    @Override
    public long roundCeiling(long instant) {
        return Long.MAX_VALUE;
    }

    @Override
    public long roundHalfCeiling(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public DurationUnit getDurationField() {
        return UnsupportedDuration.getInstance(DurationType.defaultType());
    }

    @Override
    public DurationUnit getRangeDurationField() {
        return null;
    }

    @Override
    public int getMinimumValue() {
        return 1;
    }

    @Override
    public int getMaximumValue() {
        return 1;
    }

    @Override
    public long getMinimumValueAt(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long getMaximumValueAt(long instant) {
        return Long.MAX_VALUE;
    }

    @Override
    public String getAsText(int fieldValue, Locale locale) {
        return fixedName;
    }

    @Override
    public int getMaximumTextLength(Locale locale) {
        return fixedName.length();
    }

    @Override
    public long setAsText(long instant, String text, Locale locale) {
        // Accepts either the fixed name or the text "1"; anything else, including null, throws
        // FieldValueException.
        if (!fixedName.equals(text) && !"1".equals(text)) {
            throw new FieldValueException
                (FieldType.defaultType(), text);
        }
        return instant;
    }
}
