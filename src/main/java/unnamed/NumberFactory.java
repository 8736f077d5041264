package unnamed;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Helper class used for vending actual
 * {@link NodeValue} instances (both
 * containers and scalars).
 */
public class NumberFactory implements Serializable {
    /**
     * Built with stripZeros false, which takes the stripping branch in fromDecimal.
     */
    public final static NumberFactory PLAIN = new NumberFactory(false);

    public final static NumberFactory STRIPPED = new NumberFactory(true);

    /**
     * Default instance; the same object as {@link #PLAIN}.
     */
    public final static NumberFactory DEFAULT_INSTANCE = PLAIN;

    public final boolean stripZeros;

    public NumberFactory(boolean stripZeroes) {
        stripZeros = stripZeroes;
    }

    /*
    /**********************************************************
    /* Public API, methods for creating actual vended nodes
    /**********************************************************
     */

    public NodeValue fromDecimal(BigDecimal decimal) {
        // A null input yields the null node instead of throwing.
        if (decimal == null) return nullValue();

        // when the flag is set the value is kept as given; otherwise trailing zeros are stripped
        if (stripZeros) {
            return qu0.C(decimal);
        }

        // Any zero, whatever its scale (0.000 included), maps to qu0.b. Other values lose trailing
        // zeros, for example 12.500 becomes 12.5.
        return decimal.compareTo(BigDecimal.ZERO) == 0 ? qu0.b : qu0.C(decimal.stripTrailingZeros());
    }

    public NodeValue fromInteger(BigInteger i) {
        // A null integer yields the null node, as for decimals.
        if (i == null) return nullValue();
        return jd0.C(i);
    }

    public ObjectBuilder newBuilder() {
        return new ObjectBuilder(this);
    }

    public ByteArrayNode fromBytes(byte[] b) {
        return ByteArrayNode.of(b);
    }

    public ve0 fromBoolean(boolean bool) {
        return bool ? ve0.A() : ve0.z();
    }

    public bj2 nullValue() {
        return bj2.z();
    }

    public NumericValue fromDouble(double v) {
        return bz0.C(v);
    }

    public NumericValue fromFloat(float v) {
        return y61.C(v);
    }

    public NumericValue fromInt(int v) {
        return gq1.C(v);
    }

    public NumericValue fromLong(long v) {
        return tz1.C(v);
    }

    public ArrayBuilder newArrayBuilder() {
        return new ArrayBuilder(this);
    }

    public NodeValue fromObject(Object ob) {
        return new zm2(ob);
    }

    public NodeValue fromValue(ValueSource value) {
        return new zm2(value);
    }

    public pk3 fromString(String string) {
        return pk3.A(string);
    }
}
