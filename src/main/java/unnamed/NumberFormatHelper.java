package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A number as text with at most the given decimals, without trailing zeros ("70.5", "70").
 */
public class NumberFormatHelper {

    public static String format(double value, int decimals) {
        BigDecimal d = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
    }
}
