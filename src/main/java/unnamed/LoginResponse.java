package unnamed;

/**
 * The trip service's login reply: the user's id.
 */
public class LoginResponse implements Counter {
    public int type;
    public int userId;

    @Override
    public int getCount() {
        return type;
    }
}
