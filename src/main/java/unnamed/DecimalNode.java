/*
 * Wraps a BigDecimal as a numeric JSON node, passing numeric conversions, text output and
 * serialization straight to the wrapped value.
 */
package unnamed;

import java.io.IOException;
import java.math.BigDecimal;

public class DecimalNode extends NumericValue
{
    public final static DecimalNode ZERO = new DecimalNode(BigDecimal.ZERO);

    public final static BigDecimal MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);
    public final static BigDecimal MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);
    public final static BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);
    public final static BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);

    public final BigDecimal value;

    public DecimalNode(BigDecimal v) { value = v; }

    public static DecimalNode valueOf(BigDecimal v) {
        return new DecimalNode(v);
    }

    @Override
    public JsonToken2 getNodeType() {
        // Always reports a float token, even when the value is integral, such as 5.
        return JsonToken2.VALUE_NUMBER_FLOAT;
    }


    @Override
    public int intValue() {
        // Follows BigDecimal.intValue: the fraction is dropped, and out-of-range values keep only
        // the low-order 32 bits, so 2^32 + 1 gives 1.
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String asText(){
        return value.toString();
    }

    @Override
    public final void serialize(JsonGenerator g, SerializerProvider provider)
            throws IOException, LocatedIOException
    {
        g.writeNumber(value);
    }

    // numerically equal values count as equal, whatever their scale
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if(o instanceof DecimalNode) {
            return ((DecimalNode)o).value.compareTo(value) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes through the double value so numerically equal decimals with different scales,
        // such as 1.0 and 1.00, get the same hash and stay consistent with equals.
        return Double.valueOf(doubleValue()).hashCode();
    }

}
