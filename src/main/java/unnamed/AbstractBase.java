/*
 * Declares an abstract class that adds no members to BaseClass and cannot be instantiated
 * directly.
 */
package unnamed;

public abstract class AbstractBase extends BaseClass {
}
