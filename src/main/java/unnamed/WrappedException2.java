/*
 * Unchecked exception that keeps a message and the throwable that caused it.
 */
package unnamed;

public class WrappedException2 extends RuntimeException {

    public WrappedException2(String message, Throwable cause) {
        super(message, cause);
    }
}
