/*
 * Challenge header for status 401 named "WWW-Authenticate", whose values come from the response's
 * authenticate headers.
 */
package unnamed;

import java.util.Collection;

public class WwwAuthenticateHeader extends ChallengeHeader
{
    public final static WwwAuthenticateHeader INSTANCE = new WwwAuthenticateHeader();

    public WwwAuthenticateHeader() {
        super(401, "WWW-Authenticate");
    }

    @Override
    public Collection<String> getValues(ResponseHeaders context) {
        return context.getAuthenticateHeaders();
    }
}
