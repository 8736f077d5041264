/*
 * Exception that carries only a message, passed to BaseException.
 */
package unnamed;

public class TokenException extends BaseException {

    public TokenException(String message) {
        super(message);
    }

}
