/*
 * ProjectionException2 subtype built from a message, with an optional underlying cause.
 */
package unnamed;

public class WrappedException extends ProjectionException2 {
	public WrappedException(String message) {
		super(message);
	}

	public WrappedException(String message, Throwable cause) {
		super(message, cause);
	}
}
