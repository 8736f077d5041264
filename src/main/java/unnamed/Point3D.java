/*
 * Holds a point with x, y and an optional z, which is NaN when only two coordinates are given.
 * Distance, ordering, equality and hashing all use only x and y. Points that differ only in z are
 * therefore equal, compare as 0 and share a hash code.
 */
package unnamed;

import java.io.Serializable;

public class Point3D implements Comparable, Cloneable, Serializable {
    public double x;
    public double y;
    public double z;

    public Point3D() {
        this(0d, 0d);
    }

    public Point3D(double x, double y) {
        this(x, y, Double.NaN);
    }

    public Point3D(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceTo(Point3D p2) {
        double x_difference = x - p2.x;
        double y_difference = y - p2.y;

        // This is a planar distance that ignores z: from (0,0) to (3,4) it is 5.
        return Math.sqrt(x_difference * x_difference + y_difference * y_difference);
    }

    /**
     * A shallow copy is enough here, because all fields are primitives.
     */
    public Object clone() {
        try {
          //super calls Object.clone()
          return super.clone();
        }
        catch (CloneNotSupportedException e) {
          Preconditions.failWithMessage("this shouldn't happen because this class is Cloneable");
          return null;
        }
      }


    /**
     * Points are ordered by x, then by y. Passing any object that is not a Point3D throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        Point3D p = (Point3D) o;
        if (x < p.x) return -1;
        if (x > p.x) return 1;
        if (y < p.y) return -1;
        if (y > p.y) return 1;
        return 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Point3D)) return false;
        return isSameXY((Point3D) o);
    }


    public int hashCode() {
        int result = 17;
        result = 37 * result + hashDouble(x);
        result = 37 * result + hashDouble(y);
        return result;
    }

    public static int hashDouble(double x) {
        long f = Double.doubleToLongBits(x);
        // The 64-bit pattern of the double is folded into 32 bits by XOR-ing its high and low
        // halves.
        return (int) (f ^ (f >>> 32));
    }

    public boolean isSameXY(Point3D p2) {
        if (x != p2.x) return false;
        if (y != p2.y) return false;
        return true;
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }

}
