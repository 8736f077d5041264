package standins;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The accounts of one stand-in service and the session tokens it handed out. */
public final class Accounts {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public void add(String user, String password) {
        passwords.put(user, password);
    }

    public boolean check(String user, String password) {
        return user != null && password != null && password.equals(passwords.get(user));
    }

    /** A new session token for a user whose password was checked. */
    public String open(String user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return token;
    }

    /** The user of a session token, or null. */
    public String userOf(String token) {
        return token == null ? null : sessions.get(token);
    }
}
