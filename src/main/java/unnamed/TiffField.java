package unnamed;

import java.util.List;

/**
 * One TIFF tag's value: a single number, a list of numbers, or a text.
 */
public class TiffField {
    public final int tag;
    public final Object value;

    public TiffField(int tag, List<Object> values, String text) {
        this.tag = tag;
        this.value = text != null ? text : values.size() == 1 ? values.get(0) : values;
    }

    public Object getValue() {
        return value;
    }
}
