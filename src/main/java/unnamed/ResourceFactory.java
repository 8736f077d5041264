package unnamed;

/**
 * Builds a deserializer for one property; failures surface as MappingException.
 */
public interface ResourceFactory {
    /**
     * Creates a deserializer for the given context and property.
     * 
     * @throws MappingException on failure
     */
	public ValueDeserializer2<?> create(DeserializationContext context, PropertyInfo propertyInfo) throws MappingException;
}
