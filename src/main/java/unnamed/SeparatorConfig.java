/*
 * Holds three separator characters. defaults and the no-argument constructor give ':' between key
 * and value, and ',' both between values and between pairs.
 */
package unnamed;

import java.io.Serializable;

public class SeparatorConfig implements Serializable {


    public static SeparatorConfig defaults() {
        return new SeparatorConfig();
    }

    public SeparatorConfig() {
        this.keySeparator = ':';
        this.valueSeparator = ',';
        this.pairSeparator = ',';
    }

    public SeparatorConfig(
            final char keySeparator, final char valueSeparator,
            final char pairSeparator) {
        this.keySeparator = keySeparator;
        this.valueSeparator = valueSeparator;
        this.pairSeparator = pairSeparator;
    }

    /**
     * Only the key separator has a getter; the other two are read through their public final
     * fields.
     */
    public char getKeySeparator() {
        return keySeparator;
    }

    public final char keySeparator;
    public final char valueSeparator;
    public final char pairSeparator;


}
