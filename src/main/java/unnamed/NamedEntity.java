/*
 * Abstract base whose subclasses each supply a name through getName.
 */
package unnamed;

public abstract class NamedEntity {
	public abstract String getName();
}
