package unnamed;

import org.apache.http.HttpRequest;
import org.apache.http.config.Lookup;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.Args;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class CookieSpecRegistry implements Lookup<CookieSpecProvider> {

    /**
     * Keys are always lowercase. A ConcurrentHashMap lets threads register and look up without
     * extra locking.
     */
    public final ConcurrentHashMap<String, CookieSpecFactory> specs;

    public CookieSpecRegistry() {
        this.specs = new ConcurrentHashMap<String, CookieSpecFactory>();
    }

   
    public CookieSpec getCookieSpec(final String name, final HttpParams params)
            throws IllegalStateException {
        Args.notNull(name, "Name");
        // Lowercasing uses Locale.ENGLISH, as register does, so names match case-insensitively
        // whatever the device locale.
        final CookieSpecFactory factory = this.specs.get(name.toLowerCase(Locale.ENGLISH));
        if (factory != null) {

             return factory.newInstance(params);

        } else {
            // An unknown name throws instead of returning null.
            throw new IllegalStateException("Unsupported cookie spec: " + name);
        }
    }

    /**
     * Registers a {@link CookieSpecFactory} with the given identifier. The identifier is
     * stored in lower case; a factory already registered under the same name is replaced.
     * This name is the one used to retrieve the factory in
     * {@link #getCookieSpec(String, HttpParams)}.
     *
     * @param name the identifier for this specification.
     * @param factory the {@link CookieSpecFactory} to register.
     *
     * @see #getCookieSpec(String, HttpParams)
     */
    public void register(final String name, final CookieSpecFactory factory) {
        Args.notNull(name, "Name");
        Args.notNull(factory, "Cookie spec factory");
        this.specs.put(name.toLowerCase(Locale.ENGLISH), factory);
    }

    @Override
    public CookieSpecProvider lookup(final String name) {
        // The factory is looked up only when create runs, so a name registered later still
        // resolves, and an unknown name fails at create.
        return new CookieSpecProvider(){

            @Override
            public CookieSpec create(HttpContext context) {
                // The context must hold the request under "http.request"; otherwise request is
                // null and getParams throws.
                HttpRequest request = (HttpRequest) context.getAttribute("http.request");
                final HttpParams params = request.getParams();
                return getCookieSpec(name, params);
            }

        };
    }

}
