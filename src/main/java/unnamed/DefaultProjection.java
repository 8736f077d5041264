/*
 * Concrete projection that adds nothing to BaseProjection3 and keeps all of its behaviour.
 */
package unnamed;

public class DefaultProjection extends BaseProjection3 {
}
