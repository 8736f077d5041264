/*
 * Abstract projection type whose three constructors each hand straight to BaseProjectionCore: with
 * settings, with the member taken from a PropertyDefinition, or by copying another instance.
 */
package unnamed;

public abstract class BaseProjection2 extends BaseProjectionCore {
    public BaseProjection2(final ProjectionSettings parameters) {
        super(parameters);
    }

    public BaseProjection2(final PropertyDefinition source) {
        super(source.getMember());
    }

    public BaseProjection2(final BaseProjection2 old) {
        super(old);
    }
}
