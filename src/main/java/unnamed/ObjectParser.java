package unnamed;

/**
 * Interface for parsing some set of contents into object of specified type.
 */
public interface ObjectParser<T extends Geometry>
{
    /**
     * Method to call for parsing contents of given {@link ParseSource} as expected type
     * and return resulting Object.
     */
    T parse(ParseSource src) throws MappingException;
}
