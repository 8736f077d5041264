/*
 * Unchecked exception that carries only a message.
 */
package unnamed;

public class DataRuntimeException extends RuntimeException {
    public DataRuntimeException(String message) {
        super(message);
    }
}
