/*
 * Shares one mutable locale through a static instance; the locale stays null until assigned.
 */
package unnamed;

import java.util.Locale;

public class LocaleHolder {
    
    public static final LocaleHolder INSTANCE = new LocaleHolder();
    public Locale locale;

    
    public Locale getLocale() {
        return locale;
    }
}
