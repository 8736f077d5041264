/*
 * Declares nine factory methods. Each returns a us1 for one kind of type (plain class, bean, class
 * type, collection, array, map, reference, tree, enum), built from that type, an xw0 and a qc0,
 * and each may throw st1. The collection, array, map, reference, tree and enum variants also take
 * a gt3 and a us1 for elements or content. The collection and reference variants add an mv1 as
 * well.
 */
package unnamed;

/**
 * Creates value handlers for the different kinds of types.
 */
public interface SerializerFactory
{
    public us1<?> createClassSerializer(Class<?> type,
            xw0 config, qc0 property)
        throws st1;
    
    public us1<?> createBeanSerializer(vr1 type,
            xw0 config, qc0 property)
        throws st1;

    /**
     * The bound limits the argument to Class objects of vt1 or its subtypes.
     */
    public us1<?> createClassTypeSerializer(Class<? extends vt1> type,
            xw0 config, qc0 property)
        throws st1;

    public us1<?> createCollectionSerializer(l32 collectionType,
            xw0 config, qc0 beanDesc, mv1 property,
            gt3 elementTypeDeserializer,
            us1<?> elementValueDeserializer)
        throws st1;

    public us1<?> createArraySerializer(im0 arrayType,
            xw0 config, qc0 property,
            gt3 elementTypeDeserializer,
            us1<?> elementValueDeserializer)
        throws st1;

    public us1<?> createMapSerializer(k60 mapType,
            xw0 config,
            qc0 property,
            gt3 elementTypeDeserializer,
            us1<?> elementValueDeserializer)
        throws st1;

    public us1<?> createReferenceSerializer(b42 referencedType,
            xw0 config,
            qc0 property,
            mv1 keyTypeDeserializer,
            gt3 elementTypeDeserializer,
            us1<?> contentDeserializer)
        throws st1;

    public us1<?> createTreeSerializer(m23 javaType,
            xw0 config, qc0 property,
            gt3 elementTypeDeserializer,
            us1<?> contentDeserializer)
        throws st1;
    
    public us1<?> createEnumSerializer(fm0 enumType,
            xw0 config, qc0 property,
            gt3 elementTypeDeserializer,
            us1<?> contentDeserializer)
        throws st1;
    
}
