package unnamed;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Duration field class representing a field which is unsupported.
 * Its arithmetic methods throw UnsupportedOperationException.
 * <p>
 * UnsupportedDurationField is thread-safe and immutable.
 */
public final class UnsupportedDurationField
	extends DurationField
	implements Serializable
{
    /**
     * The instances that are plain constants
     */
    public static HashMap<DurationType, UnsupportedDurationField> instances;

    /**
     * Gets an instance of the UnsupportedDurationField.
     *
     * @param type the type to use
     * @return the singleton instance
     */
    public synchronized static UnsupportedDurationField getInstance(DurationType type) {
        // Keeps one shared instance per type. The method is synchronized because the map is
        // created and filled lazily.
        UnsupportedDurationField field = null;
        // On the first call the map is new and empty, so the lookup is skipped.
        if (instances == null) {
            instances = new HashMap<DurationType, UnsupportedDurationField>(7);
        } else {
            field = instances.get(type);
        }
        if (field == null) {
            field = new UnsupportedDurationField(type);
            instances.put(type, field);
        }
        return field;
    }

    public final DurationType type;

    /**
     * Constructor.
     * 
     * @param type  the type to use
     */
    public UnsupportedDurationField(DurationType type) {
        super();
        this.type = type;
    }

    /**
     * Equality check.
     * 
     * @param object  the object to compare to
     * @return true if equal
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Fields are equal when their type names are equal, even if the types are different
        // objects.
        if (object instanceof UnsupportedDurationField) {
            UnsupportedDurationField field = (UnsupportedDurationField) object;
            if (field.typeName() == null) {
                return (this.typeName() == null);
            } else {
                return field.typeName().equals(this.typeName());
            }
        }
        return false;
    }

    /**
     * Throws UnsupportedOperationException.
     */
    @Override
    public long add(long instant, int value) {
        // Every arithmetic method throws, because this field has no unit to add or subtract.
        throw unsupportedException();
    }

    /**
     * Throws UnsupportedOperationException.
     */
    @Override
    public long addLong(long instant, long value) {
        throw unsupportedException();
    }

    /**
     * Throws UnsupportedOperationException.
     */
    @Override
    public int getDifference(long minuendInstant, long subtrahendInstant) {
        throw unsupportedException();
    }

    /**
     * Throws UnsupportedOperationException.
     */
    @Override
    public long getDifferenceAsLong(long minuendInstant, long subtrahendInstant) {
        throw unsupportedException();
    }

    /**
     * Gets the field type.
     * 
     * @return the field type
     */
    @Override
    public final DurationType getType() {
        return type;
    }

    public String typeName() {
        return type.getName();
    }

    /**
     * Gets the unit size, always zero.
     *
     * @return zero
     */
    @Override
    public long getUnitMillis() {
        // A unit size of zero goes together with isPrecise returning true.
        return 0;
    }

    /**
     * Hashcode.
     * 
     * @return the hashcode
     */
    @Override
    public int hashCode() {
        // Uses the type name, which matches how equals compares fields.
        return typeName().hashCode();
    }

    /**
     * Returns true as field is precise.
     *
     * @return true
     */
    @Override
    public boolean isPrecise() {
        return true;
    }

    /**
     * Always returns false as field is not supported.
     *
     * @return false
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Compares this field with another based on size.
     * 
     * @param durationField  the field to compare to
     * @return 0, as no duration fields are compared
     */
    @Override
    public int compareTo(DurationField durationField) {
        // Every field compares as equal to this one.
        return 0;
    }

    public final UnsupportedOperationException unsupportedException() {
        return new UnsupportedOperationException(type + " field is unsupported");
    }

    @Override
    public String toString() {
        return "UnsupportedDurationField[" + typeName() + ']';
    }
}
