/*
 * Holds a named geodetic datum as seven Helmert parameters plus an ellipsoid looked up by name,
 * and shifts latitude/longitude pairs between that datum and WGS84. The static shiftGeodetic does
 * all the work: degrees become Cartesian coordinates on a source ellipsoid with height taken as
 * zero, pass through a Helmert transform, and return to degrees on the destination ellipsoid by
 * Bowring's method. toWgs84 and fromWgs84 only choose the source and destination axes and the sign
 * of the parameters, while IdentityDatum passes coordinates through unchanged.
 */
package unnamed;

public class Datum {
    public final String name;
    public final String description;
    public final double rx;
    public final double ry;
    public final double rz;
    public final double dx;
    public final double dy;
    public final double dz;
    public final double scale;
    /**
     * Resolved by Ellipsoid3.fromName from the constructor's string; its getSemiMajorAxis and
     * getSemiLatusRectum values are the two axes this datum feeds to shiftGeodetic.
     */
    public final Ellipsoid3 ellipsoid;

    public Datum(final String name, final String description, final String ellipsoid, final double dx, final double dy, final double dz,
                 final double rx, final double ry, final double rz, final double scale) {
        this.name = name;
        this.description = description;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.scale = scale;
        this.ellipsoid = Ellipsoid3.fromName(ellipsoid);
    }

    /**
     * Input and output are [latitude, longitude] in degrees; only the first two elements are read
     * or written, and a null output gets a new array. Rotations enter as direct multipliers of the
     * coordinates (small-angle form), so they are taken as radians.
     */
    public static double[] shiftGeodetic(final double[] srcGeoLatLong, final double srcA, final double srcB, final double dstA, final double dstB,
                                         final double dx, final double dy, final double dz,
                                         final double rx, final double ry, final double rz, final double scale,
                                         final double[] output) {
        final double[] dst = (output == null ? new double[2] : output);

        final double latitude = srcGeoLatLong[0] * Math.PI / 180.0;
        final double longitude = srcGeoLatLong[1] * Math.PI / 180.0;

        final double a2 = srcA * srcA;
        final double b2 = srcB * srcB;
        // geodetic to cartesian on the source ellipsoid
        final double cosLat = Math.cos(latitude);
        final double cosLon = Math.cos(longitude);
        final double sinLat = Math.sin(latitude);
        final double sinLon = Math.sin(longitude);
        // n is the prime vertical radius of curvature. At latitude 0 it equals a, giving x =
        // a·cosLon and z = 0; at latitude 90 it is a²/b, so z = b²/a²·n = b.
        final double n = a2 / Math.sqrt(a2 * cosLat * cosLat + b2 * sinLat * sinLat);
        final double xy = cosLat * n;
        final double x = xy * cosLon;
        final double y = xy * sinLon;
        final double z = b2 / a2 * n * sinLat;

        // apply Helmert transform to convert coordinates
        final double scaleCorrection = scale + 1.0;
        // scaleCorrection = scale + 1 makes scale an offset from unity: 0 leaves lengths
        // unchanged, and 1e-6 stretches them by one part per million.
        final double x1 = dx + (rz * y + x - ry * z) * scaleCorrection;
        final double y1 = dy + (-x * rz + y + z * rx) * scaleCorrection;
        final double z1 = dz + scaleCorrection * (x * ry - y * rx + z);

        // cartesian to geodetic on the destination ellipsoid (Bowring's method)
        final double p = Math.sqrt(x1 * x1 + y1 * y1);
        final double a2_ = dstA * dstA;
        final double b2_ = dstB * dstB;
        final double diff = a2_ - b2_;
        // Parametric latitude for Bowring's single pass; on the polar axis p is 0, so with z1
        // nonzero the division gives an infinity and atan returns ±π/2.
        final double theta = Math.atan(z1 * dstA / (p * dstB));
        final double sinTheta = Math.sin(theta);
        final double cosTheta = Math.cos(theta);
        dst[0] = Math.atan((z1 + diff / b2_ * dstB * sinTheta * sinTheta * sinTheta)
            / (p - diff / a2_ * dstA * cosTheta * cosTheta * cosTheta));
        // atan of y1/x1 only spans -90 to 90 degrees, so longitudes in the far half of the globe
        // come out folded; the correction below uses the source longitude to tell which half
        // applies.
        dst[1] = Math.atan(y1 / x1);
        // return dst in degrees
        dst[0] *= 57.29577951308232;
        dst[1] *= 57.29577951308232;
        // Example: source longitude 135 gives x1 < 0 and y1 > 0, atan yields -45, and adding 180
        // restores 135; source -135 yields 45, and subtracting 180 gives -135. Source longitudes
        // between -45 and 45 are never corrected.
        if (dst[1] < 0.0d && srcGeoLatLong[1] > 45.0d) {
            dst[1] = dst[1] + 180.0d;
        } else if (dst[1] > 0.0d && srcGeoLatLong[1] < -45.0d) {
            dst[1] = dst[1] - 180.0d;
        }
        return dst;
    }

    /**
     * Calls shiftGeodetic with the WGS84 semi-axes as the source ellipsoid, this datum's ellipsoid
     * as the destination and every Helmert parameter negated; the result lands in out, so
     * shiftGeodetic's return value is not needed.
     */
    public double[] toWgs84(final double[] srcGeoLatLong, final double[] output) {
        double[] out = output;
        if (out == null) {
            out = new double[2];
        }

        shiftGeodetic(srcGeoLatLong, 6378137.0, 6356752.314245179,
            this.ellipsoid.getSemiMajorAxis(), this.ellipsoid.getSemiLatusRectum(), -this.dx, -this.dy, -this.dz, -this.rx, -this.ry, -this.rz, -this.scale,
            out);
        return out;
    }

    /**
     * Counterpart of toWgs84: this datum's ellipsoid is the source, the WGS84 semi-axes are the
     * destination, and the parameters keep their stored signs.
     */
    public double[] fromWgs84(final double[] srcGeoLatLong, final double[] output) {
        double[] out = output;
        if (out == null) {
            out = new double[2];
        }
        shiftGeodetic(srcGeoLatLong, this.ellipsoid.getSemiMajorAxis(), this.ellipsoid.getSemiLatusRectum(),
            6378137.0, 6356752.314245179, this.dx, this.dy,
            this.dz, this.rx, this.ry, this.rz, this.scale, out);

        return out;
    }

    @Override
    public String toString() {
        return name+":"+description;
    }

    /**
     * Stores the Helmert fields and ellipsoid like any Datum, but its overrides never read them.
     */
    public static class IdentityDatum extends Datum {

        public IdentityDatum(final String name, final String description, final String ellipsoid, final double dx, final double dy, final double dz,
                             final double rx, final double ry, final double rz, final double scale) {
            super(name, description, ellipsoid, dx, dy, dz, rx, ry, rz, scale);
        }

        /**
         * Unlike the base version, output must be a non-null array of length two or more, because
         * it is written without a null check.
         */
        @Override
        public double[] toWgs84(final double[] srcGeoLatLong, final double[] output) {
            output[0] = srcGeoLatLong[0];
            output[1] = srcGeoLatLong[1];
            return output;
        }

        @Override
        public double[] fromWgs84(final double[] srcGeoLatLong, final double[] output) {
            output[0] = srcGeoLatLong[0];
            output[1] = srcGeoLatLong[1];
            return output;
        }
    }

}
