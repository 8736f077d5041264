package unnamed;

import java.security.Principal;

/**
 * Holds authentication credentials.
 */
public interface Credentials {

    /**
     * Returns a user principal associated with the credentials.
     *
     * @return user principal
     */
    Principal getPrincipal();

    /**
     * Returns password the credentials are based on.
     *
     * @return principal password
     */
    String getPassword();

}
