/*
 * Holds a user principal and an optional password, built either from one "user:password" string or
 * from separate parts. Equality and hash code depend only on the principal, so two instances with
 * the same user name and different passwords are equal.
 */
package unnamed;

import java.io.Serializable;
import java.security.Principal;

public class BasicCredentials
        implements Credentials, Serializable
{

    public final UserPrincipal principal;
    public final String password;

    public BasicCredentials(final String userNamePassword)
    {
        super();
        Args.notNull(userNamePassword, "Username:password string");
        // The split is at the first colon only, so "bob:a:b" gives principal "bob" and password
        // "a:b". A string with no colon becomes the whole user name, with a null password.
        final int atColon = userNamePassword.indexOf(':');
        if (atColon >= 0) {
            this.principal = new UserPrincipal(userNamePassword.substring(0, atColon));
            this.password = userNamePassword.substring(atColon + 1);
        } else {
            this.principal = new UserPrincipal(userNamePassword);
            this.password = null;
        }
    }

    public BasicCredentials(final String userName, final String password)
    {
        super();
        Args.notNull(userName, "Username");
        this.principal = new UserPrincipal(userName);
        this.password = password;
    }

    @Override
    public Principal getPrincipal()
    {
        return this.principal;
    }

    @Override
    public String getPassword()
    {
        return this.password;
    }

    /**
     * The password is left out so that hashCode stays consistent with equals, which compares
     * principals only.
     */
    @Override
    public int hashCode()
    {
        return this.principal.hashCode();
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o instanceof BasicCredentials) {
            final BasicCredentials that = (BasicCredentials) o;
            if (HashUtils.equals(this.principal, that.principal)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return this.principal.toString();
    }
}
