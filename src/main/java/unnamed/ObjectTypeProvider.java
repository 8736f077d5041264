/*
 * Shared converter instance whose value class is ValueProvider.
 */
package unnamed;

public class ObjectTypeProvider extends Converter {
    public static final ObjectTypeProvider INSTANCE = new ObjectTypeProvider();

    @Override
    public Class<?> valueClass() {
        return ValueProvider.class;
    }
}
