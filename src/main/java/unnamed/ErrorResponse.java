package unnamed;

/**
 * An error reply: the type code and the server's message.
 */
public class ErrorResponse implements ServerResponse {
    public int code;
    public String message;

    @Override
    public int getType() {
        return code;
    }
}
