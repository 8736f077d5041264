/*
 * Creates a client session for each request, handing it the resolver and handler factory fixed
 * when this factory was built.
 */
package unnamed;

public class ClientFactory implements LoaderFactory<ClientOptions> {
    public static final ClientFactory DEFAULT = new ClientFactory();

    public final Resolver2 resolver;
    public final HandlerFactory factory;

    public ClientFactory(Resolver2 resolver, final HandlerFactory factory) {
        // A null resolver or factory falls back to the default singleton, so DEFAULT uses both
        // defaults.
        this.resolver = resolver != null ? resolver: DefaultResolver.INSTANCE;
        this.factory = factory != null ? factory : DefaultFactory.INSTANCE;
    }

    public ClientFactory() {
        this(null,null);
    }

    @Override
    public Session2<ClientOptions> createLoader(final Request request, final MessageConstraints constraints) {
        return new ClientSession(request,resolver,factory,constraints);
    }

}
