/*
 * Parses a max-age value as whole seconds and stores now plus that many seconds as a date through
 * the PrefsWriter. A missing, non-numeric or negative value throws BaseException.
 */
package unnamed;

import java.util.Date;

/**
 * max-age attribute handler
 */
public class MaxAgeAttributeHandler extends DefaultRequestFilter {

    @Override
    public void report(PrefsWriter manager, String value) throws BaseException {
        ArgumentChecks.notNull(manager, "Cookie");
        if (value == null) {
            throw new BaseException("Missing value for max-age attribute");
        }
        int age;
        try {
            age = Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new BaseException ("Invalid max-age attribute: "
                    + value);
        }
        if (age < 0) {
            throw new BaseException ("Negative max-age attribute: "
                    + value);
        }
        // Multiplying by 1000L widens to long, so an age such as 3000000 seconds doesn't overflow
        // int milliseconds.
        manager.putDate(new Date(System.currentTimeMillis() + age * 1000L));
    }
}
