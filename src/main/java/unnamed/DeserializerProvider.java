/*
 * Single-method contract for building a deserializer from a base type, a configuration and a
 * description, which may throw st1.
 */
package unnamed;

public interface DeserializerProvider
{
	mv1 createDeserializer(vr1 baseType, xw0 cfg,
			qc0 beanDesc)
    		throws st1;
}
