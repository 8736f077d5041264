/*
 * A single-method callback that produces a value from a ResolveContext.
 */
package unnamed;

public interface Resolver {
	public Object resolve(ResolveContext context);
}
