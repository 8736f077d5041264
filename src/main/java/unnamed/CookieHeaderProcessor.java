/*
 * Runs a not-null check labelled "Cookie" on the writer, then writes the given string to it as a
 * label.
 */
package unnamed;

public class CookieHeaderProcessor extends DefaultRequestFilter {
    @Override
    public void report(PrefsWriter prefsWriter, String str) throws BaseException {
        ArgumentChecks.checkNotNull(prefsWriter, "Cookie");
        prefsWriter.putLabel(str);
    }


}
