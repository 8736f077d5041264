package unnamed;

import java.net.InetAddress;

/**
 * A {@link RequestFactory} implementation that looks up the scheme
 * of the target host in a scheme registry.
 */
@Deprecated
public class SchemeRouteFactory implements RequestFactory {

    /** The scheme registry. */
    public final SchemeRegistry schemeRegistry;

    /**
     * Creates a new route factory using the given scheme registry.
     *
     * @param scheme   the scheme registry, not {@code null}
     */
    public SchemeRouteFactory(final SchemeRegistry scheme) {
        Args.notNull(scheme, "Scheme registry");
        schemeRegistry = scheme;
    }

    @Override
    public HttpRoute create(final ServerAddress target,
                            final HttpRequest request,
                            final HttpContext context)
            throws ProtocolException {

        Args.notNull(request, "HTTP request");
        // If an HttpRoute is specified in parameters, return that route
        // and bypass all calculation routines.
        final HttpRoute route = ConnRouteParams.getForcedRoute(request.getParams());
        if (route != null) {
            return route;
        }
        Checks.checkNotNull(target, "Target host");

        final InetAddress addr = ConnRouteParams.getLocalAddress(request.getParams());
        final ServerAddress proxy = ConnRouteParams.getDefaultProxy(request.getParams());
        final SchemeSpec schm;
        try {
            schm = schemeRegistry.getScheme(target.getScheme());
        } catch (final IllegalStateException ex) {
            throw new ProtocolException(ex.getMessage());
        }

        // a layered scheme is taken to mean a secure connection
        final boolean secure = schm.isLayered();

        final HttpRoute route2;
        if (proxy == null)
            route2 = new HttpRoute(target, addr, secure);
        else
            route2 = new HttpRoute(target, addr, proxy, secure);
        return route2;
    }

}
