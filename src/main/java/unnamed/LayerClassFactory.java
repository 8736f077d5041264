/*
 * Singleton converter, held in INSTANCE, whose getType returns the Orderable class.
 */
package unnamed;

public class LayerClassFactory extends Converter {
    public static final LayerClassFactory INSTANCE = new LayerClassFactory();

    @Override
    public Class<?> getType() {
        return Orderable.class;
    }
}
