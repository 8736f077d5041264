/*
 * Immutable pair of an int code and a String label, built with the constructor or the static of
 * factory.
 */
package unnamed;

public class LabeledValue2 {
    public final int code;
    public final String label;

    public LabeledValue2(int value, String label) {
        this.code = value;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public static LabeledValue2 of(int value, String label){
        return new LabeledValue2(value,label);
    }
}
