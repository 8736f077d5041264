package unnamed;

/**
 * A reply of the map service: success, the userToken on success or the message on failure.
 */
public class LoginResult implements ServerResponse {
    public int type;
    public boolean success;
    public String userToken;
    public String message;

    @Override
    public int getType() {
        return type;
    }
}
