/*
 * Base for serializers of array-like values that decides whether a single-element value is written
 * without its array wrapper. createContextual reads the property's format hint. When the hint's
 * WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED setting differs from the stored flag, it asks the subclass
 * for a resolved copy through withResolved. isUnwrappingSingle uses the stored flag, or the
 * provider's setting when the flag is null. serializeWithType writes a start-array type prefix,
 * delegates element output to serializeContents, then writes the matching suffix.
 */
package unnamed;

import java.io.IOException;

public abstract class h60<T> extends xo0<T>
    implements ContextualSerializerMarker
{
    /**
     * Property this serializer was created for, or null.
     */
    public final PropertyInfo unwrapSingle;

    /**
     * Whether single-element arrays are written unwrapped; null defers
     * to the provider's setting.
     */
    public final Boolean unwrapSingleFlag;

    public h60(Class<T> t)
    {
        super(t);
        unwrapSingle = null;
        unwrapSingleFlag = null;
    }

    public h60(h60<?> src, PropertyInfo property,
               Boolean unwrapSingle)
    {
        super(src.handledClass, false);
        this.unwrapSingle = property;
        unwrapSingleFlag = unwrapSingle;
    }

    @Override
    public ObjectSerializer<?> createContextual(SerializerContext prov, PropertyInfo property)
        throws st1
    {
        if (property != null)
        {
            // Only a property with a format hint can change the setting; without a property or a
            // hint the current serializer is reused.
            final FormatHint.Settings format = findFormat(prov, property, handledType());
            if (format != null) {
                Boolean unwrapSng = format.getFeature(
                    FormatHint.Option.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);
                // The hint's value, which may be null, is compared with != to the stored flag. For
                // example, a stored null and a hint of TRUE yield a resolved copy holding TRUE,
                // while equal values return this.
                if (unwrapSng != unwrapSingleFlag) {
                    return withResolved(property, unwrapSng);
                }
            }
        }
        return this;
    }

    public abstract ObjectSerializer<?> withResolved(PropertyInfo property,
                                                     Boolean unwrapSingle);

    @Override
    public final void serializeWithType(T value, OutputGenerator g, SerializerContext provider, TypeInfoWriter typeSer)
        throws IOException
    {
        g.setCurrentValue(value);
        TypeIdToken typeIdx = typeSer.typeId(value, TokenKind.START_ARRAY);
        // writeTypePrefix may return a different token, and the returned one is what
        // writeTypeSuffix must receive.
        typeIdx = typeSer.writeTypePrefix(g, typeIdx);
        serializeContents(value, g, provider);
        typeSer.writeTypeSuffix(g, typeIdx);
    }

    public final boolean isUnwrappingSingle(SerializerContext provider) {
        return (unwrapSingleFlag == null) ?
            provider.isEnabled(WriteOption.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
            : unwrapSingleFlag;
    }

    public abstract void serializeContents(T value, OutputGenerator g, SerializerContext provider)
        throws IOException;
}
