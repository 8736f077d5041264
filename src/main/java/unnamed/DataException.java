/*
 * Exception subtype that only passes its detail message to BaseException.
 */
package unnamed;

public class DataException extends BaseException {
    public DataException(String detailMessage) {
        super(detailMessage);
    }
}
