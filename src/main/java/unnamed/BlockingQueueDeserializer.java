/*
 * Reads a JSON array into an ArrayBlockingQueue, whose capacity must be fixed when it is built.
 * The base class fills either a caller-supplied collection or a temporary ArrayList, and the queue
 * is then created with exactly the number of elements read. withResolved lets the base class
 * rebuild this deserializer with resolved element, type, delegate and null handlers, keeping the
 * same annotations and property.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;

public class BlockingQueueDeserializer
    extends CollectionDeserializerBase
{
    public BlockingQueueDeserializer(Annotations contentAnnotations,
                                     ValueDeserializer2<Object> valueDeser,
                                     Deserializer valueTypeDeser, BeanPropertyInfo property) {
        super(contentAnnotations, valueDeser, valueTypeDeser, property);
    }

    public BlockingQueueDeserializer(Annotations contentAnnotations,
                                        ValueDeserializer2<Object> valueDeser,
                                        Deserializer valueTypeDeser, BeanPropertyInfo property,
                                        ValueDeserializer2<Object> delegateDeser,
                                        NullnessHelper nuller,
                                        Boolean unwrapSingle) {
        super(contentAnnotations, valueDeser, valueTypeDeser, property, delegateDeser, nuller, unwrapSingle);
    }

    @Override
    public BlockingQueueDeserializer withResolved(ValueDeserializer2<?> delegateDeser,
                                                                    ValueDeserializer2<?> valueDeser, Deserializer typeDeser,
                                                                    NullnessHelper nuller, Boolean unwrapSingle) {
        return new BlockingQueueDeserializer(contentAnnotations, (ValueDeserializer2) valueDeser,
                typeDeser, property, (ValueDeserializer2) delegateDeser, nuller, unwrapSingle);
    }

    /**
     * Polymorphic input is passed to the type deserializer, which reads it as an array.
     */
    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
                                      Deserializer typeDeserializer)
            throws IOException
    {
        return typeDeserializer.deserializeTypedFromArray(p, ctxt);
    }

    /**
     * Returns null because the capacity is unknown until the elements are read, so deserialize
     * builds the queue itself.
     */
    @Override
    public Collection<Object> createDefaultInstance(DeserializationContext ctxt)
            throws IOException {
        return null;
    }

    @Override
    public Collection<Object> deserialize(JsonParser p, DeserializationContext ctxt,
                                             Collection<Object> existing) throws IOException
    {
        // A collection supplied by the caller is filled in place by the base class.
        if (existing != null) {
            return super.deserialize(p, ctxt, existing);
        }
        // Non-array input is handled by handleNonArray, with a one-slot queue as its target.
        if (!p.isExpectedStartArrayToken()) {
            return handleNonArray(p, ctxt, new ArrayBlockingQueue<Object>(1));
        }
        // Otherwise, we need a temporary container
        Collection<Object> supportContents = super.deserialize(p, ctxt, new ArrayList<Object>());
        // ArrayBlockingQueue rejects a capacity below 1, so an empty array gives an empty queue of
        // capacity 1.
        if (supportContents.isEmpty()) {
            return new ArrayBlockingQueue<Object>(1, false);
        }
        // Capacity equals the element count, so three elements give a full queue of capacity 3;
        // false selects non-fair access ordering.
        return new ArrayBlockingQueue<Object>(supportContents.size(), false, supportContents);
    }
}
