/*
 * Writes an Iterable through the generator by calling gen.K0, running the element loop in y, then
 * calling gen.W. Each element is written with the fixed serializer h when one is set. Otherwise a
 * serializer is looked up for the element's runtime class, with the last lookup cached. When the
 * type serializer g is present, elements use typed output. z and u return new instances that
 * replace some settings and keep the rest.
 */
package unnamed;

import java.io.IOException;
import java.util.Iterator;

/**
 * Serializes an Iterable as an array; a single element may be written
 * unwrapped when that is enabled.
 */
@sr1
public class IterableSerializer extends q60<Iterable<?>>
{
    public IterableSerializer(vr1 elemType, boolean staticTyping,
            rt3 vts) {
        super(Iterable.class, elemType, staticTyping, vts, null);
    }

    public IterableSerializer(IterableSerializer src, wc0 prop,
            rt3 vts, qu1<?> elementSerializer, Boolean unwrapSingle)
    {
        super(src, prop, vts, elementSerializer, unwrapSingle);
    }

    @Override
    public boolean isEmpty(ga3 prov, Iterable<?> value) {
        return !value.iterator().hasNext();
    }

    @Override
    public IterableSerializer z(wc0 prop,
                rt3 vts, qu1<?> elementSerializer, Boolean unwrapSingle) {
        return new IterableSerializer(this, prop, vts, elementSerializer, unwrapSingle);
    }

    /**
     * Keeps the property d, the element serializer h and the unwrap flag f, and replaces only vts.
     */
    @Override
    public xo0<?> u(rt3 vts) {
        return new IterableSerializer(this, d,
                vts, h, f);
    }

    @Override
    public final void serialize(
            Iterable<?> value, ft1 gen, ga3 provider)
            throws IOException
    {
        // Unwrapping applies when f is TRUE, or when f is null and the provider enables
        // WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED. When f is FALSE, the array is always written.
        if ((f == null && provider.e0(ba3.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED))
                || f == Boolean.TRUE) {
            // Special case, collection with single elements, may need to be unwrapped
            if (hasExactlyOneElement(value)) {
                y(value, gen, provider);
                return;
            }
        }
        gen.K0();
        y(value, gen, provider);
        gen.W();
    }
    
    /**
     * Returns false for null or empty input and advances at most twice. For example, [a] gives
     * true and [a, b] gives false.
     */
    public boolean hasExactlyOneElement(Iterable<?> value) {
        if (value != null) {
            final Iterator<?> it = value.iterator();
            if (it.hasNext()) {
                it.next();
                if (!it.hasNext()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public void y(Iterable<?> value, ft1 gen, ga3 provider)
            throws IOException
    {
        // An empty iterable writes nothing here, so serialize produces only the K0 and W calls.
        final Iterator<?> it = value.iterator();
        if (it.hasNext()) {
            rt3 vts = this.g;
            Object elem = null;

            // Serializer looked up for the class of the previous element
            Class<?> prevClass = null;
            qu1<Object> prevSerializer = null;
            
            do {
                elem = it.next();
                if (elem == null) {
                    // Null elements go to provider.z instead of to an element serializer.
                    provider.z(gen);
                } else {
                    // If there's fixed serializer, use it...
                    qu1<Object> serializer = this.h;
                    if (serializer == null) {
                        Class<?> cc = elem.getClass();
                        // Consecutive elements of the same class reuse one lookup. Alternating
                        // classes, such as Integer, String, Integer, cause three lookups.
                        if (cc != prevClass) {
                            prevSerializer = provider.N(cc, d);
                            prevClass = cc;
                        }
                        serializer = prevSerializer;
                    }
                    // With a type serializer present, every element is written through
                    // serializeWithType.
                    if (vts == null) {
                        serializer.serialize(elem, gen, provider);
                    } else {
                        serializer.serializeWithType(elem, gen, provider, vts);
                    }
                }
            } while (it.hasNext());
        }
    }
}
