package unnamed;

/**
 * A login reply holding the session token for the next requests.
 */
public class SessionResponse implements ServerResponse {
    public int code;
    public String token;

    @Override
    public int getType() {
        return code;
    }
}
