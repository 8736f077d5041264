/*
 * Finds a Principal for a context. It first asks getPrincipal about the state's v() result and, if
 * that gives none, about its s() result. Failing those, it takes the local principal of the SSL
 * session of an open v02 node. The result is null when no step yields one.
 */
package unnamed;

import java.security.Principal;

import javax.net.ssl.SSLSession;

public class PrincipalExtractor implements qw3 {
    public static final PrincipalExtractor INSTANCE = new PrincipalExtractor();

    @Override
    public Object a(gk1 context) {
        wj1 state = wj1.h(context);
        Principal principal = null;
        e80 route = state.v();
        if (route != null) {
            principal = PrincipalExtractor.getPrincipal(route);
            if (principal == null) {
                principal = PrincipalExtractor.getPrincipal(state.s());
            }
        }
        ck1 node;
        SSLSession sslsession;
        // This branch is also reached when v() is null, because s() is tried only for a non-null
        // v().
        if (principal == null && (node = state.d()).isOpen() && node instanceof v02 && (sslsession = ((v02)node).p0()) != null) {
            principal = sslsession.getLocalPrincipal();
        }
        return principal;
    }

    // Principal of a completed, connection-based authentication, or null.
    public static Principal getPrincipal(e80 plan) {
        bs0 credentials;
        y70 authExchange = plan.b();
        if (authExchange != null && authExchange.e() && authExchange.d() && (credentials = plan.c()) != null) {
            return credentials.a();
        }
        return null;
    }
}
