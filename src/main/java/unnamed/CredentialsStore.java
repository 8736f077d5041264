/*
 * Keeps credentials keyed by authentication scope in a ConcurrentHashMap. A lookup returns the
 * entry for the exact scope or, failing that, the entry whose stored scope scores highest against
 * the requested one. setCredentials writes straight into the map and getCredentials reads through
 * findBestMatch.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CredentialsStore implements CredentialsProvider {

    public final ConcurrentHashMap<AuthScope, Credentials> credentials;

    public CredentialsStore() {
        super();
        this.credentials = new ConcurrentHashMap<>();
    }

    // Exact scope first, otherwise the stored scope with the highest match score
    public static Credentials findBestMatch(final Map<AuthScope, Credentials> map, final AuthScope authScope) {
        Credentials creds = map.get(authScope);
        if (creds == null) {
            // Starting at -1 lets a stored scope with score 0 still be chosen. A later key must
            // score strictly higher to replace the current pick, so on a tie the first key in
            // iteration order wins. An empty map leaves bestMatch null and the method returns
            // null.
            int bestMatchFactor  = -1;
            AuthScope bestMatch = null;
            for (final AuthScope current: map.keySet()) {
                final int factor = authScope.match(current);
                if (factor > bestMatchFactor) {
                    bestMatchFactor = factor;
                    bestMatch = current;
                }
            }
            if (bestMatch != null) {
                creds = map.get(bestMatch);
            }
        }
        return creds;
    }

    @Override
    public Credentials getCredentials(final AuthScope authScope) {
        Args.notNull(authScope, "Authentication scope");
        return findBestMatch(this.credentials, authScope);
    }

    @Override
    public void setCredentials(final AuthScope authscope, final Credentials credentials) {
        Args.notNull(authscope, "Authentication scope");
        // ConcurrentHashMap.put throws NullPointerException for a null credentials value. An entry
        // for an equal scope is replaced.
        this.credentials.put(authscope, credentials);
    }

    @Override
    public String toString() {
        return this.credentials.toString();
    }
}
