/*
 * Serializable value carrying a code, display label, unit and number. Equality and hashing use
 * only code and value, toString shows the label, and a shared formatter prints at most two
 * fraction digits without grouping.
 */
package unnamed;

import java.io.Serializable;
import java.text.NumberFormat;

public class LabeledValue implements Serializable {


    public String code;
    public String label;
    public String unit;
    public double value;

    public LabeledValue(String code, String label, String unit, double value) {
        this.code = code;
        this.label = label;
        this.unit = unit;
        this.value = value;
    }


    /**
     * Static and shared by all callers, configured once by the static block below using the
     * default locale; for example, 1234.567 prints as 1234.57 where the decimal separator is a
     * period.
     */
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    static {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LabeledValue ) {
            LabeledValue lv = ( LabeledValue ) obj;
            // Label and unit are ignored. == treats 0.0 and -0.0 as equal and NaN as never equal,
            // and the other object's code must not be null.
            return lv.code.equals(code) && lv.value == value;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: 0.0 and -0.0 hash alike.
        long bits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        int result = code == null ? 0 : code.hashCode();
        return 31 * result + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return label;
    }
}
