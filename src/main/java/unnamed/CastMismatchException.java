/*
 * A ClassCastException subtype whose only addition is a constructor taking the message.
 */
package unnamed;

public class CastMismatchException extends ClassCastException {
    public CastMismatchException(String msg) {
        super(msg);
    }
}
