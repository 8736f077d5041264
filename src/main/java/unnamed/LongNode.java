/*
 * Wraps a 64-bit integer as a numeric JSON value. It writes itself to a generator as a number and
 * converts to text, boolean, int and double.
 */
package unnamed;

import java.io.IOException;

public class LongNode
    extends NumericValue
{
    public final long value;

    public LongNode(long v) { value = v; }
    public static LongNode valueOf(long l) { return new LongNode(l); }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider)
        throws IOException, LocatedIOException
    {
        g.writeNumber(value);
    }
    
    /**
     * XORs the low and high 32-bit halves, so values that differ only in their upper bits still
     * tend to hash differently.
     */
    @Override public int hashCode() { return (int) value ^ (int)(value >> 32); }

    @Override
    public String asText() { return NumberUtils.toString(value); }

    @Override
    public boolean asBoolean(boolean defaultValue) { return (value != 0L); }
    
    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o == null) return false;
        // Only another LongNode can be equal, even if a different numeric type holds the same
        // value.
        if (o instanceof LongNode) {
            return ((LongNode) o).value == value;
        }
        return false;
    }

    // // // Convenience conversions

    @Override public boolean isNumber() { return true; }

    @Override
    public int intValue() { return (int) value; }

    @Override
    public long longValue() { return value; }

    @Override
    public double doubleValue() { return (double) value; }

    @Override
    public JsonToken2 getNodeType() {
        return JsonToken2.VALUE_NUMBER_INT;
    }
}
