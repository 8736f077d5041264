/*
 * Exposes one date-time field's value at an instant: subclasses supply the field and the
 * millisecond instant, and each accessor reads or formats that field at that instant. Equality and
 * hashing combine the value, the field type and the chronology.
 */
package unnamed;

import org.joda.time.Chronology;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeFieldType;
import org.joda.time.field.FieldUtils;
import java.io.Serializable;
import java.util.Locale;

public abstract class FieldProperty
        implements Serializable {

    public abstract DateTimeField getField();
    public abstract long getMillis();

    /**
     * Equal when the field value, field type and chronology all match; the instants are not
     * compared, so two different instants with the same field value can be equal.
     */
    public boolean equals(Object fieldProperty) {
        if (this == fieldProperty) {
            return true;
        }
        if (!(fieldProperty instanceof FieldProperty)) {
            return false;
        }
        FieldProperty other = (FieldProperty) fieldProperty;
        return (getValue() == other.getValue() &&
                getRangeField().equals(other.getRangeField()) &&
                FieldUtils.equals(getChronology(), other.getChronology()));
    }

    public int getValue() {
        return getField().get(getMillis());
    }

    public String getAsText(Locale locale) {
        return getField().getAsText(getMillis(), locale);
    }

    public String getAsShortText(Locale locale) {
        return getField().getAsShortText(getMillis(), locale);
    }

    /**
     * Subclasses must override this: hashCode always calls it, and equals calls it once value and
     * field type match.
     */
    public Chronology getChronology() {
        throw new UnsupportedOperationException("The method getChronology() was added in v1.4 and needs to be implemented by subclasses of AbstractReadableInstantFieldProperty");
    }

    public DateTimeFieldType getRangeField() {
        return getField().getType();
    }

    public int getMaximumTextLength(Locale locale) {
        return getField().getMaximumTextLength(locale);
    }

    public int getMaximumValue() {
        return getField().getMaximumValue();
    }

    public int hashCode() {
        return getValue() * 17 + getRangeField().hashCode() + getChronology().hashCode();
    }

    public int getMinimumValue() {
        return getField().getMinimumValue();
    }

    public String getFieldName() {
        return getField().getName();
    }

    public String toString() {
        return "Property[" + getFieldName() + "]";
    }

}
