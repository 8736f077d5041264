package unnamed;

import java.net.InetAddress;

/**
 * Base implementation of interface <code>RequestFactory</code>
 * that determines an {@link HttpRoute route} for a given
 * {@link ServerAddress target host}.
 * <p> The default port of a scheme is resolved by
 * {@link ResultReader}.
 */
public class SchemeRoutePlanner implements RequestFactory {

    public final ResultReader schemeRegistry;

    /**
     * A null registry falls back to DefaultResultReader.INSTANCE.
     */
    public SchemeRoutePlanner(final ResultReader schreg) {
        this.schemeRegistry = (schreg != null) ? schreg : DefaultResultReader.INSTANCE;
    }

    /**
     * Produces a direct route unless the route info of the context
     * or {@link #determineProxy} names a proxy to use for this execution.
     */
    @Override
    public HttpRoute create(final ServerAddress target, final HttpRequest request, final HttpContext context) throws ProtocolException {
        Args.notNull(target, "Target host");
        Args.notNull(request, "Request");
        // A proxy found in the context's route info wins. determineProxy is asked only when there
        // is none.
        final RouteInfo routeInfo = ContextAdapter.adapt(context).getRouteInfo();
        final InetAddress local = routeInfo.getLocalAddress();
        ServerAddress proxy = routeInfo.getProxyHost();
        if (proxy == null) {
            proxy = determineProxy(target, request, context);
        }

        final ServerAddress target1;
        // A port of zero or less means unset, so the scheme registry supplies the default port.
        if (target.getPort() <= 0) {
            // if no port is given, let the scheme determine it
            try {
                target1 = new ServerAddress(
                        target.getHost(),
                        this.schemeRegistry.read(target),
                        target.getScheme());
            } catch (final SchemeResolveException ex) {
                // Only the resolver's message is carried over into the ProtocolException.
                throw new ProtocolException(ex.getMessage());
            }
        } else {
            target1 = target;
        }
        // Only the scheme "https", in any letter case, marks the route as secure.
        final boolean secure = target1.getScheme().equalsIgnoreCase("https");
        if (proxy == null) {
            return new HttpRoute(target1, local, secure);
        } else {
            return new HttpRoute(target1, local, proxy, secure);
        }
    }

    /**
     * Determines the proxy server to use, if any.
     * This implementation always connects directly.
     *
     * @param target          the target host for the request
     * @param request         the request to be sent
     * @param context         the context to use for the execution
     *
     * @return  the proxy server to use, or
     *          <code>null</code> to connect directly
     */
    public ServerAddress determineProxy(
            final ServerAddress target,
            final HttpRequest request,
            final HttpContext context) throws ProtocolException {

        // Subclasses override this to supply a proxy.
        return null;
    }

}
