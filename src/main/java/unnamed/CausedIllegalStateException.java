/*
 * An IllegalStateException subtype whose only constructor takes both a message and an underlying
 * cause.
 */
package unnamed;

@SuppressWarnings("serial")
public class CausedIllegalStateException extends IllegalStateException {
    public CausedIllegalStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
