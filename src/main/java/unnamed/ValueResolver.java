package unnamed;

/**
 * Resolution failures reach the deserialization caller as MappingException.
 */
public interface ValueResolver
{
    /**
     * Resolves a value for the given source property.
     */
    public ResolvedValue resolve(DeserializationContext ctxt, PropertyInfo sourceProperty)
        throws MappingException;
}
