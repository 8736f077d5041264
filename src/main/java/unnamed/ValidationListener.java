/*
 * Matches every entry and host and does nothing in handle. In report it only marks the writer as
 * expired, and only when the writer implements Expirable.
 */
package unnamed;

public class ValidationListener implements RequestHandler2 {

    @Override
    public void report(PrefsWriter prefsWriter, String param) throws BaseException {
        if (prefsWriter instanceof Expirable) {
            ((Expirable) prefsWriter).setExpired(true);
        }
    }

    @Override
    public void handle(Entry entry, HttpHost host) throws BaseException {
    }

    @Override
    public boolean matches(Entry entry, HttpHost host) {
        return true;
    }
}
