/*
 * Builds a registry of the two standard web schemes: http on port 80 with plain sockets and https
 * on port 443 with SSL.
 */
package unnamed;

@Deprecated
public final class SchemeRegistryFactory {
   public static SchemeRegistry createSchemeRegistry() {
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new SchemeSpec("http", 80, PlainSocketProvider.getDefault()));
      registry.register(new SchemeSpec("https", 443, SslSocketProvider.getDefault()));
      return registry;
   }
}
