/*
 * Turns cookie header elements into entries and checks entries against an origin host, using
 * attribute handlers obtained from getHandlers and findHandler. parse gives each new cookie
 * default path and domain values taken from the origin, then passes each attribute to the handler
 * found for its lowercased name. validate and match later run every handler against a cookie and
 * its origin.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractCookieSpec extends CookieSpecBase {

    /**
     * Keeps the origin path up to, but not including, its last slash. "/a/b/c" becomes "/a/b",
     * while "/index" has its slash at 0, which is bumped to 1, so the result is "/". A path with
     * no slash is returned unchanged.
     */
    public static String getDefaultPath(final HttpHost origin) {
        String defaultPath = origin.getPath();
        int lastSlashIndex = defaultPath.lastIndexOf('/');
        if (lastSlashIndex >= 0) {
            if (lastSlashIndex == 0) {
                lastSlashIndex = 1;
            }
            defaultPath = defaultPath.substring(0, lastSlashIndex);
        }
        return defaultPath;
    }

    @Override
    public void validate(final Entry cookie, final HttpHost origin) throws BaseException {
        Args.notNull(cookie, "Cookie");
        Args.notNull(origin, "Cookie origin");
        // Handlers run in order, and the first one that throws stops validation.
        for (final RequestHandler2 handler : getHandlers()) {
            handler.handle(cookie, origin);
        }
    }

    @Override
    public boolean match(final Entry cookie, final HttpHost origin) {
        Args.notNull(cookie, "Cookie");
        Args.notNull(origin, "Cookie origin");
        // The first handler that rejects the cookie gives false; with no handlers the cookie
        // matches.
        for (final RequestHandler2 handler : getHandlers()) {
            if (!handler.matches(cookie, origin)) {
                return false;
            }
        }
        return true;
    }

    public List<Entry> parse(final HeaderElement[] elems, final HttpHost origin)
            throws BaseException {

        final List<Entry> cookies = new ArrayList<Entry>(elems.length);
        for (final HeaderElement headerelement : elems) {
            final String name = headerelement.getName();
            final String value = headerelement.getValue();
            if (name == null || name.length() == 0) {
                throw new BaseException("Cookie name may not be empty");
            }

            final BaseEntry cookie = new BaseEntry(name, value);
            cookie.setPath(getDefaultPath(origin));
            cookie.setDomain(getDefaultDomain(origin));

            final NameValue[] attribs = headerelement.getParameters();
            // Attributes are walked from last to first, so when a name repeats, the earliest
            // occurrence is set and reported last.
            for (int j = attribs.length - 1; j >= 0; j--) {
                final NameValue attrib = attribs[j];
                // Locale.ENGLISH keeps lowercasing the same under every default locale.
                final String s = attrib.getName().toLowerCase(Locale.ENGLISH);

                cookie.setAttribute(s, attrib.getValue());

                final RequestHandler2 handler = findHandler(s);
                if (handler != null) {
                    handler.report(cookie, attrib.getValue());
                }
            }
            cookies.add(cookie);
        }
        return cookies;
    }

    public static String getDefaultDomain(final HttpHost origin) {
        return origin.getHost();
    }
}
