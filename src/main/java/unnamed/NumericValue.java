/*
 * Base for number nodes: subclasses supply intValue, longValue and doubleValue, and the final
 * getters route every NodeValue accessor to them and report the type NUMBER. The OrDefault
 * variants ignore their argument and return the node's own value.
 */
package unnamed;

public abstract class NumericValue extends NodeValue {

    /**
     * @return the value as int.
     */
    public abstract int intValue();

    /**
     * @return the value as long.
     */
    public abstract long longValue();

    @Override
    public final double getDouble() {
        return doubleValue();
    }

    @Override
    public final double getDoubleOrDefault(double defaultValue) {
        return doubleValue();
    }

    @Override
    public final int getInt() {
        return intValue();
    }

    @Override
    public final int getIntOrDefault(int defaultValue) {
        return intValue();
    }

    @Override
    public final long getLong() {
        return longValue();
    }

    @Override
    public final long getLongOrDefault(long defaultValue) {
        return longValue();
    }

    @Override
    public final ValueType getType() {
        return ValueType.NUMBER;
    }

    /**
     * @return the value as double.
     */
    public abstract double doubleValue();
}
