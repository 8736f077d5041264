/*
 * Serializes AtomicReference values through ReferenceValueSerializer: this subclass only says how
 * to read the held value, and the copy constructor lets the with-methods return new, reconfigured
 * instances. A reference counts as present exactly when get() returns non-null.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Serializer for {@link AtomicReference} values.
 */
public class AtomicReferenceSerializer2
    extends ReferenceValueSerializer<AtomicReference<?>>
{
    public AtomicReferenceSerializer2(ReferenceTypeInfo ref,
            boolean staticTyping, ValueTypeSerializer vts,
            ValueSerializer<Object> ser) {
        super(ref, staticTyping, vts, ser);
    }

    public AtomicReferenceSerializer2(AtomicReferenceSerializer2 base, PropertyInfo prop,
            ValueTypeSerializer vts, ValueSerializer<?> ser, NameUnwrapper unwrapper,
            Object suppressableValue, boolean sortKeys) {
        super(base, prop, vts, ser, unwrapper, suppressableValue, sortKeys);
    }

    @Override
    public ReferenceValueSerializer<AtomicReference<?>> withSuppression(Object suppressableValue,
            boolean forceDynamicType) {
        // Keeps the current property, type serializer, value serializer and unwrapper, and changes
        // only the suppression settings.
        return new AtomicReferenceSerializer2(this,
                property, valueTypeSerializer, valueSerializer, unwrapper, suppressableValue, forceDynamicType);
    }

    @Override
    public ReferenceValueSerializer<AtomicReference<?>> withResolved(PropertyInfo prop,
            ValueTypeSerializer vts, ValueSerializer<?> valueSer, NameUnwrapper unwrapper) {
        // Keeps the current suppressableValue and suppressNulls while swapping in the resolved
        // property and serializers.
        return new AtomicReferenceSerializer2(this, prop, vts, valueSer, unwrapper, suppressableValue, suppressNulls);
    }

    @Override
    public boolean isValuePresent(AtomicReference<?> value) {
        // A reference that holds null counts as absent, so an empty reference and one set to null
        // are treated alike.
        return value.get() != null;
    }

    @Override
    public Object getReferenced(AtomicReference<?> value) {
        return value.get();
    }

    @Override
    public Object getReferencedIfPresent(AtomicReference<?> value) {
        // Reads get() without a presence check, so an absent value yields null here.
        return value.get();
    }
}
