/*
 * Appends floats to a backing array that doubles when full; only the first count slots hold
 * values, and copyTo copies at most target's length.
 */
package unnamed;

import java.util.Arrays;

/**
 * A growing list of float values.
 */
public class FloatAccumulator {

    public float[] data = new float[16];
    public int count;

    public void add(float value) {
        if (count == data.length) data = Arrays.copyOf(data, count * 2);
        data[count++] = value;
    }

    public float get(int index) {
        return data[index];
    }

    public int size() {
        return count;
    }

    public void copyTo(float[] target) {
        System.arraycopy(data, 0, target, 0, Math.min(count, target.length));
    }
}
