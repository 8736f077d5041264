/*
 * Keeps authentication scheme factories in a concurrent map keyed by the lower-cased name. d
 * registers a factory and replaces any earlier one under the same key. b looks a factory up and
 * builds a handler from the given params. a defers that lookup to call time.
 */
package unnamed;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

@Deprecated
public final class AuthSchemeRegistry implements c02<b80> {
   public final ConcurrentHashMap<String, AuthSchemeFactory> a = new ConcurrentHashMap<>();

   public Handler2 b(String name, HttpParams params) throws IllegalStateException {
      Args.h(name, "Name");
      // A fixed English locale keeps keys stable whatever the default locale is, so "Basic" and
      // "BASIC" both find a factory stored under "basic".
      AuthSchemeFactory factory = this.a.get(name.toLowerCase(Locale.ENGLISH));
      if(factory != null) {
         return factory.a(params);
      } else {
         throw new IllegalStateException("Unsupported authentication scheme: " + name);
      }
   }

   public void d(String name, AuthSchemeFactory factory) {
      Args.h(name, "Name");
      Args.h(factory, "Authentication scheme factory");
      ConcurrentHashMap<String, AuthSchemeFactory> factories = this.a;
      Locale locale = Locale.ENGLISH;
      String key = name.toLowerCase(locale);
      factories.put(key, factory);
   }

   @Override
   public b80 a(final String name) {
      return new b80() {
         @Override
         public Handler2 b(HttpContext context) {
            EntryStore2 request = (EntryStore2)context.getAttribute("http.request");
            // Params come from the request stored under "http.request" in the context, read each
            // time this handler is requested.
            return AuthSchemeRegistry.this.b(name, request.getParams());
         }
      };
   }
}
