/*
 * Holds a mutable float and gives it value-based equality and hashing.
 */
package unnamed;

public class FloatValue {
    public float value;

    public FloatValue(final float value) {
        this.value = value;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }
        return Float.compare(((FloatValue) object).value, value) == 0;
    }

    public float getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // -0.0f compares == to +0.0f, so both zeros hash to 0. equals uses Float.compare, so it
        // still tells the two zeros apart and treats NaN as equal to NaN.
        return value != +0.0f ? Float.floatToIntBits(value) : 0;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
