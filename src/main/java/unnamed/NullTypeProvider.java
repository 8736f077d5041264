/*
 * Shared singleton value accessor whose getType reports no type by returning null.
 */
package unnamed;

public class NullTypeProvider extends Converter implements ValueAccessor
{

    public static final NullTypeProvider INSTANCE = new NullTypeProvider();

    @Override
    public Class<?> getType()
    {
        return null;
    }

}
