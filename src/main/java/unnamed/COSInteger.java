package unnamed;

public final class COSInteger extends NumericValue2
{
    // lazily filled instances for the values -100..256
    public static final COSInteger[] CACHE = new COSInteger[357];
        
    /**
     * CACHE is declared first, so it exists when these initializers call valueOf.
     */
    public static final COSInteger ZERO2 = COSInteger.valueOf(0L);
    public static final COSInteger ONE2  = COSInteger.valueOf(1L);
    
    public static final COSInteger TWO = COSInteger.valueOf(2L);
    public static final COSInteger THREE = COSInteger.valueOf(3L);

    
    public final long value;

    /**
     * Constructor.
     *
     * @param val The value of this data element.
     */
    public COSInteger( long val )
    {
        value = val;
    }

    /**
     * This will get the primitive int value of this object.
     * @return The int value.
     */
    @Override
    public int intValue()
    {
        return (int)value;
    }

    /**
     * This will get the primitive long value of this object.
     * @return The long value.
     */
    @Override
    public long longValue()
    {
        return value;
    }

    /**
     * This will get the primitive double value of this object.
     * @return The double value.
     */
    @Override
    public double doubleValue()
    {
        return value;
    }

    /**
     * This will get the primitive float value of this object.
     * @return The float value.
     */
    @Override
    public float floatValue()
    {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof COSInteger && ((COSInteger) o).longValue() == longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return (int) (value ^ (value >> 32));
    }

    /**
     * @return a string representation of this object
     */
    public String toString()
    {
        return "COSInt{"+value+"}";
    }

    public static COSInteger valueOf(long val)
    {
    	if (-100<=val && val<=256) {
    		// Offsets the value to an array index: -100 maps to 0, 256 to 356.
    		int i = (int)val+100;
			if (CACHE[i] == null) {
				CACHE[i] = new COSInteger(val);
			}
			return CACHE[i];
    	}
    	return new COSInteger(val);
    }
    
}
