/*
 * Formats doubles with a fixed number of decimals, using the US locale so the separator is always
 * a dot. The field width only adds leading spaces, which trim removes, so 3.14159265 with "%9.5f"
 * gives "3.14159".
 */
package unnamed;

import java.util.Formatter;
import java.util.Locale;

public class FixedWidthFormat {
    public static String formatFixed5(double d) {
        Formatter formatter = new Formatter(Locale.US);
        return formatter.format("%9.5f", d).toString().trim();
    }

    public static String formatFixed6(double d) {
        Formatter formatter = new Formatter(Locale.US);
        return formatter.format("%9.6f", d).toString().trim();
    }

    public static String formatFixed6Wide(double d) {
        Formatter formatter = new Formatter(Locale.US);
        return formatter.format("%10.6f", d).toString().trim();
    }
}
