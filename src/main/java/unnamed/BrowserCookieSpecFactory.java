/*
 * Builds browser-style cookie specs in two ways: from HttpParams, taking date patterns and the
 * single-header flag from named parameters, or from a context, reusing the patterns and flag fixed
 * at construction. The no-argument constructor fixes no patterns and false.
 */
package unnamed;

import java.util.Collection;

public class BrowserCookieSpecFactory implements CookieSpecBuilder, CookieSpecFactory {
    public final String[] datePatterns;
    public final boolean singleCookieHeader;

    public BrowserCookieSpecFactory(String[] datePatterns, boolean singleCookieHeader) {
        this.datePatterns = datePatterns;
        this.singleCookieHeader = singleCookieHeader;
    }

    @Override
    public EntryStore newSpec(HttpParams params) {
        if(params != null) {
            // The collection is copied into a String array sized to it; when the parameter is
            // absent the spec gets null patterns.
            Collection patpamDatePatterns = (Collection)params.getParameter("http.protocol.cookie-datepatterns");
            String[] patternArray = null;
            if(patpamDatePatterns != null) {
                patternArray = new String[patpamDatePatterns.size()];
                patternArray = (String[])((String[])patpamDatePatterns.toArray(patternArray));
            }

            boolean singleHeader = params.getBooleanParameter("http.protocol.single-cookie-header", false);
            return new BrowserCookieSpec(patternArray, singleHeader);
        } else {
            // Null params yield the spec's own defaults, not this factory's fields.
            return new BrowserCookieSpec();
        }
    }

    public BrowserCookieSpecFactory() {
        this((String[])null, false);
    }

    @Override
    public EntryStore newSpec(HttpContext context) {
        return new BrowserCookieSpec(this.datePatterns, this.singleCookieHeader);
    }
}
