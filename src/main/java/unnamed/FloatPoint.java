/*
 * Mutable pair of float coordinates with value-based equality and hashing; of is a plain factory.
 */
package unnamed;

/**
 * 浮点数点(FloatPoint)类。
 */
public class FloatPoint {
    public float x;
    public float y;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FloatPoint point = (FloatPoint) o;
        return Float.compare(point.x, x) == 0 && Float.compare(point.y, y) == 0;
    }

    @Override
    public int hashCode() {
        int temp;
        // The test -0.0f != +0.0f is false, so both zeros hash as 0. equals uses Float.compare,
        // which tells the two zeros apart and treats NaN as equal to NaN, and equal points still
        // get the same hash.
        int result = x != +0.0f ? Float.floatToIntBits(x) : 0;
        if (y != +0.0f) {
            temp = Float.floatToIntBits(y);
        } else {
            temp = 0;
        }
        return 31 * result + temp;
    }

    public static FloatPoint of(float x, float y) {
        return new FloatPoint(x, y);
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }
}
