/*
 * A mutable three-component float vector whose operations change the receiver in place; only the
 * distance and length methods return values.
 */
package unnamed;

public final class Vector3 {
    /**
     * Shared instance with writable fields; mutating it changes the value every user of ZERO sees.
     */
    public static final Vector3 ZERO = new Vector3(0, 0, 0);

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void setZero() {
        set(0, 0, 0);
    }

    public final void copyFrom(final Vector3 v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public final void add(final float dx, final float dy, final float dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public final void subtract(final Vector3 v) {
        this.x -= v.x;
        this.y -= v.y;
        this.z -= v.z;
    }

    public final void addVector(final Vector3 v) {
        this.x += v.x;
        this.y += v.y;
        this.z += v.z;
    }

    public final void scale(final float s) {
        this.x *= s;
        this.y *= s;
        this.z *= s;
    }

    /**
     * Returns the squared distance without a square root, which is enough for comparing distances.
     */
    public final float distanceSquared(final Vector3 v) {
        final float dx = x - v.x;
        final float dy = y - v.y;
        final float dz = z - v.z;
        return (dx * dx + dy * dy + dz * dz);
    }

    public final float lengthSquared() {
        final float x = this.x;
        final float y = this.y;
        final float z = this.z;
        return (x * x + y * y + z * z);
    }

    public final float length() {
        return (float) Math.sqrt(lengthSquared());
    }

    /**
     * Divides each component by the length and returns that length, e.g. (3,4,0) becomes
     * (0.6,0.8,0) and 5 is returned; a zero vector is left unchanged and 0 is returned, avoiding
     * division by zero.
     */
    public final float normalize() {
        final float length = length();
        if (length != 0) {
            x /= length;
            y /= length;
            z /= length;
        }
        return length;
    }
}
