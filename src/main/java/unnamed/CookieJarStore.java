/*
 * Keeps cookies in a set sorted by EntryComparator, with every method synchronized on the store.
 * addCookie replaces any entry the comparator counts as equal and drops expired cookies.
 * getCookies hands back a copy.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class CookieJarStore implements CookieContainer, Serializable {

    public final TreeSet<Entry> cookies;

    public CookieJarStore() {
        super();
        this.cookies = new TreeSet<>(new EntryComparator());
    }

    @Override
    public synchronized List<Entry> getCookies() {
        return new ArrayList<>(this.cookies);
    }

    @Override
    public synchronized void addCookie(final Entry cookie) {
        if (cookie != null) {
            // Remove an existing cookie if equal
            this.cookies.remove(cookie);
            // Only add if not expired
            if (!cookie.isExpired(new Date())) {
                this.cookies.add(cookie);
            }
        }
    }

    @Override
    public synchronized String toString() {
        return this.cookies.toString();
    }

}
