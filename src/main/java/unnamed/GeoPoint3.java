/*
 * Orders points by x, then by y. Equality and hash work on the exact bit patterns of both
 * coordinates, and offsets yield new points.
 */
package unnamed;

import java.io.Serializable;

/*
 * Immutable point with x and y coordinates.
 */
public class GeoPoint3 implements Comparable<GeoPoint3>, Serializable {

    public final double posX;
    public final double posY;

    public GeoPoint3(double posX, double posY) {
        this.posX = posX;
        this.posY = posY;
    }

    @Override
    public int compareTo(GeoPoint3 other) {
        if (this.posX>other.posX) return 1;
        if (this.posX<other.posX) return -1;
        if (this.posY>other.posY) return 1;
        if (this.posY<other.posY) return -1;
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GeoPoint3)) return false;

        GeoPoint3 geoPoint3 = (GeoPoint3) o;

        // Comparing bits makes NaN equal to NaN but 0.0 differ from -0.0, whereas compareTo
        // returns 0 in both cases.
        if (Double.doubleToLongBits(posX) != Double.doubleToLongBits(geoPoint3.posX))
            return false;
        return Double.doubleToLongBits(posY) == Double.doubleToLongBits(geoPoint3.posY);

    }

    @Override
    public int hashCode() {
        long temppos = Double.doubleToLongBits(posX);
        // Folds each coordinate's 64 bits into 32 the way Double.hashCode does, seeded with 31, so
        // equal points hash alike.
        int result = 31 + (int) (temppos ^ (temppos >>> 32));
        temppos = Double.doubleToLongBits(posY);
        result = 31 * result + (int) (temppos ^ (temppos >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "x=" + posX + ", y=" + posY;
    }

    public double distanceTo(GeoPoint3 other) {
        // Euclidean distance; hypot avoids intermediate overflow, and offsets of 3 and 4 give 5.
        return Math.hypot(this.posX - other.posX, this.posY - other.posY);
    }

    public GeoPoint3 offset(double offsetX,double offsetY){
        // A zero offset returns this same instance rather than a copy.
        if (0==offsetX && 0==offsetY) return this;
        else return new GeoPoint3(posX+offsetX,posY+offsetY);
    }
}
