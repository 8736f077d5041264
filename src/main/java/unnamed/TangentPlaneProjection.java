/*
 * Converts latitude and longitude in degrees to planar x and y around an origin, and back.
 * Differences from the origin in radians are scaled by earthRate, the longitude difference also by
 * the cosine of the point's latitude, and the result is rotated by the angle computeTrig stores in
 * sinLat and cosLat. unproject applies the inverse rotation and divides by that cosine again.
 */
package unnamed;

/**
 * Local tangent-plane projection around an origin point, with the local axes rotated by a fixed angle.
 */
public class TangentPlaneProjection extends GridDefinition
{

    public final GeoPoint2 origin;
    public final double originAlt;
    public final double earthRate = 0.001 * Ellipsoid2.getMeanRadius();
    public double originLat, originLon;
    public double sinLat, cosLat;

    /**
     * Origin at 0,0 with no rotation.
     */
    public TangentPlaneProjection() {
        this(0, 0, 0);
    }

    @Override
    public PlanePoint projectPoint(GeoPoint2 geo, PlanePoint out)
    {
        double dLat = geo.getLatitude();
        double dLong = geo.getLongitude();
        dLat = Math.toRadians(dLat);
        dLong = Math.toRadians(dLong);
        // x starts as the north offset and y as the east offset.
        double x = earthRate * (dLat - originLat);
        double y = earthRate * Math.cos(dLat) * (dLong - originLon);
        double tmp = x;
        // With angle 0 (sine 0, cosine 1) the two values swap, so x is east and y is north.
        x = cosLat * y - sinLat * x;
        y = sinLat * y + cosLat * tmp;
        out.set(x, y);
        return out;
    }

    @Override
    public double[] project(double dLat, double dLong, double[] out)
    {
        dLat = Math.toRadians( dLat);
        dLong = Math.toRadians( dLong);
        double x = earthRate * (dLat - originLat);
        double y = earthRate * Math.cos(dLat) * (dLong - originLon);
        double tmp = x;
        x = cosLat * y - sinLat * x;
        y = sinLat * y + cosLat * tmp;

        out[0] = x;
        out[1] = y;
        return out;
    }

    @Override
    public double[] unproject(double x, double y, double[] out) {
        double tmp = x;
        // Inverse of the rotation in project; at angle 0 it leaves x and y unchanged.
        x = cosLat * x + sinLat * y;
        y = -sinLat * tmp + cosLat * y;

        out[0] = Math.toDegrees(originLat) + Math.toDegrees(y / earthRate);
        y = Math.cos(Math.toRadians(out[0]));
        // Near the poles the cosine is below 1e-6, so longitude falls back to the origin longitude
        // to avoid dividing by almost zero.
        if(Math.abs(y)< 1.0e-6) out[1] = Math.toDegrees(originLon);
        else {
            out[1] = Math.toDegrees(originLon) + Math.toDegrees(x / y / earthRate);
        }
        out[1] = GeoPoint2.normalizeLongitude(out[1]);
        return out;
    }

    /**
     * Must run after originAlt is set, as the constructor does; sinLat and cosLat are the sine and
     * cosine of originAlt in radians.
     */
    public final void computeTrig() {
        this.sinLat = Math.sin(this.originAlt);
        this.cosLat = Math.cos(this.originAlt);
    }

    @Override
    public boolean isIdentity()
    {
        return false;
    }

    public TangentPlaneProjection(double lat, double lon, double alt)
    {
        this.originLat = Math.toRadians(lat);
        this.originLon = Math.toRadians(lon);
        // All three arguments are in degrees; the third becomes the rotation angle.
        this.originAlt = Math.toRadians(alt);
        this.origin = new GeoPoint2(lat, lon);
        this.computeTrig();
    }
}
