/*
 * Holds a projection's parameters and maps between longitude/latitude and projected coordinates.
 * Setters store angles in radians, and setEllipsoid copies the axis and eccentricity. The derived
 * values (scale, offsets, spherical and the eccentricity terms) exist only after initialize(), so
 * it must run after configuration. Forward calls shift by the central meridian and go through
 * project(), which applies assignPoint and then either converts to degrees or applies scale and
 * false easting/northing. inverseRadians reverses this, clamps longitude and restores the
 * meridian. In this class assignPoint and assignRawPoint copy coordinates unchanged.
 */
package unnamed;

import java.io.Serializable;

import org.locationtech.proj4j.datum.AxisOrder;
import org.locationtech.proj4j.datum.Ellipsoid;
import org.locationtech.proj4j.datum.PrimeMeridian;
import org.locationtech.proj4j.units.Unit;
import org.locationtech.proj4j.units.Units;
import org.locationtech.proj4j.util.ProjectionMath;

public abstract class Projection
implements Cloneable, Serializable
{

private static final double DEG_TO_RAD = 0.017453292519943295;
private static final double RAD_TO_DEG = 57.29577951308232;

/**
 * Set by initialize() from eccentricity; calling setEllipsoid alone leaves it stale.
 */
public boolean spherical;
public Ellipsoid ellipsoid = null;

public double minLatitude = -Math.PI/2;
public double minLongitude = -Math.PI;

public double maxLatitude = Math.PI/2;
public double maxLongitude = Math.PI;

public double latitudeOfOrigin = 0;
public double standardParallel1 = 0;
public double standardParallel2 = 0;
public double centralMeridian = 0;
public double latitudeOfPole = Double.NaN;
public double latitudeOfTrueScale = Double.NaN;
public double scaleCoefficient = 1;
public double falseEasting = 0;
public double falseNorthing = 0;
public boolean inverted = false;
public double azimuth = 0;

public double semiMajorAxis = 0;
public double eccentricity = 0;
public double eccentricitySquared = 0;
/**
 * Filled only by initialize(); an eccentricitySquared of 1 makes the inverse term infinite.
 */
public double oneMinusEccentricitySquared = 0;
public double inverseOneMinusEccentricitySquared = 0;

public PrimeMeridian primeMeridian;

public AxisOrder unit;

public String name = null;

public double scaleFactor = 1;

/**
 * Zero until initialize() runs, so earlier forward results are just 0 and inverse ones divide by
 * zero.
 */
public double scale = 0;
public double xOffset = 0;
public double yOffset = 0;

public Unit datumType = null;

public Projection()
    {
    // initialize() is not called here; setEllipsoid only copies the sphere's values.
    primeMeridian = PrimeMeridian.forName("greenwich");
    unit = AxisOrder.ENU;

    setEllipsoid(Ellipsoid.SPHERE);
    }

/**
 * Object.clone gives a shallow copy, so the ellipsoid and prime meridian objects are shared
 * between copies.
 */
public Object clone()
    {
    try
        {
        return super.clone();
        }
    catch (CloneNotSupportedException e)
        {
        throw new InternalError();
        }
    }

public String getName()
    {
    if (name != null)
        return name;
    return toString();
    }

@Override
public String toString()
    {
    return "None";
    }

public Boolean isInverseSupported()
    {
    return Boolean.FALSE;
    }

/**
 * For example, semiMajorAxis 6378137, scaleFactor 0.9996 and falseEasting 500000 give scale
 * 6375585.7452 and xOffset 499800; the false offsets are scaled too.
 */
public void initialize()
    {
    spherical = (eccentricity == 0.0);
    oneMinusEccentricitySquared = 1.0 - eccentricitySquared;
    inverseOneMinusEccentricitySquared = 1/oneMinusEccentricitySquared;

    scale = semiMajorAxis * scaleFactor;
    xOffset = falseEasting * scaleFactor;
    yOffset = falseNorthing * scaleFactor;
    }

public ProjectionPoint assignRawPoint(
        double x, double y, ProjectionPoint dest)
    {
    dest.x = x;
    dest.y = y;
    return(dest);
    }

public ProjectionPoint assignPoint(
        double x, double y, ProjectionPoint dest)
    {
    dest.x = x;
    dest.y = y;
    return(dest);
    }

public ProjectionPoint forwardRadians(
        ProjectionPoint src, ProjectionPoint dest)
    {
    // Coordinates are read into locals before project() writes dest, so src and dest may be the
    // same object.
    double lam = src.x;
    if (centralMeridian != 0.0)
        lam = ProjectionMath.normalizeLongitude(lam - centralMeridian);
    return project(lam, src.y, dest);
    }

/**
 * For example, -175° with a central meridian of 10° gives -185°, which normalizeLongitude wraps to
 * 175° (in radians).
 */
public ProjectionPoint forwardDegrees(ProjectionPoint src, ProjectionPoint dest)
    {
    double lam, phi;

    lam = src.x*DEG_TO_RAD;
    phi = src.y*DEG_TO_RAD;
    if (centralMeridian != 0.0)
        lam = ProjectionMath.normalizeLongitude(lam - centralMeridian);
    return project(lam, phi, dest);
    }

/**
 * Projects the given radian coordinates and converts the result to output units.
 */
public final ProjectionPoint project(double lam, double phi, ProjectionPoint dest)
    {
    assignPoint(lam, phi, dest);
    // coordinates of this type are kept in degrees instead of being scaled
    if (datumType != null && datumType.equals(Units.DEGREES))
        {
        dest.x *= RAD_TO_DEG;
        dest.y *= RAD_TO_DEG;
        }
    else
        {
        // For example, scale 6375585.7452, x 0.01 and xOffset 499800 give 563555.857452.
        dest.x = scale * dest.x + xOffset;
        dest.y = scale * dest.y + yOffset;
        }

    return(dest);
    }

/**
 * Converts the inverseRadians result, already clamped and re-centred, to degrees in place.
 */
public ProjectionPoint inverseDegrees(ProjectionPoint ap, ProjectionPoint lp)
    {
    inverseRadians(ap, lp);
    lp.x *= RAD_TO_DEG;
    lp.y *= RAD_TO_DEG;
    return(lp);
    }

public ProjectionPoint inverseRadians(ProjectionPoint ap, ProjectionPoint lp)
    {
    double x, y;
    if (datumType != null && datumType.equals(Units.DEGREES))
        {
        x = ap.x*DEG_TO_RAD;
        y = ap.y*DEG_TO_RAD;
        }
    else
        {
        // Undoes project(): removes the offset, then divides by scale.
        x = (ap.x - xOffset) / scale;
        y = (ap.y - yOffset) / scale;
        }

    assignRawPoint(x, y, lp);
    // Clamping happens before the meridian is added, so out-of-range values stop at ±π instead of
    // wrapping.
    if (lp.x < -Math.PI)
        lp.x = -Math.PI;
    else if (lp.x > Math.PI)
        lp.x = Math.PI;
    // Adding the meridian can leave [-π, π] again, hence normalizeLongitude.
    if (centralMeridian != 0.0)
        lp.x = ProjectionMath.normalizeLongitude(lp.x + centralMeridian);
    return(lp);
    }

public void setName(String name)
    {
    this.name = name;
    }

public void setUnit(String name)
    {
    unit = AxisOrder.fromString(name);
    }

/**
 * Does not refresh spherical or the eccentricity-derived terms; call initialize() afterwards.
 */
public void setEllipsoid(Ellipsoid ellipsoid)
    {
    this.ellipsoid = ellipsoid;
    this.semiMajorAxis = ellipsoid.equatorRadius;
    this.eccentricity = ellipsoid.eccentricity;
    this.eccentricitySquared = ellipsoid.eccentricity2;
    }

public void setPrimeMeridian(String pmName)
    {
    primeMeridian = PrimeMeridian.forName(pmName);
    }

/**
 * Degree setters store radians; for example, 45 becomes π/4 ≈ 0.7854.
 */
public void setStandardParallel1(double degrees)
    {
    standardParallel1 = degrees*DEG_TO_RAD;
    }

public void setStandardParallel2(double degrees)
    {
    standardParallel2 = degrees*DEG_TO_RAD;
    }

public void setLatitudeOfOrigin(double degrees)
    {
    latitudeOfOrigin = degrees*DEG_TO_RAD;
    }

public void setLatitudeOfPole(double degrees)
    {
    latitudeOfPole = degrees*DEG_TO_RAD;
    }

public void setLatitudeOfTrueScale(double degrees)
    {
    latitudeOfTrueScale = degrees*DEG_TO_RAD;
    }

public double getCentralMeridian()
    {
    return(centralMeridian);
    }

public void setCentralMeridian(double degrees)
    {
    centralMeridian = degrees*DEG_TO_RAD;
    }

/**
 * Stored only; no method in this class reads it.
 */
public void setScaleCoefficient(double value)
    {
    scaleCoefficient = value;
    }

public void setFalseEasting(double value)
    {
    falseEasting = value;
    }

public void setFalseNorthing(double value)
    {
    falseNorthing = value;
    }

public void setReserved(double value)
    {
    }

public boolean isInverted()
    {
    return(inverted);
    }

public void setInverted(boolean inverted)
    {
    this.inverted = inverted;
    }

public void setAzimuth(double degrees)
    {
    azimuth = degrees*DEG_TO_RAD;
    }

/**
 * Affects scale and offsets only at the next initialize().
 */
public void setScaleFactor(double value)
    {
    scaleFactor = value;
    }

public void setDatumType(Unit value)
    {
    datumType = value;
    }

public AxisOrder getUnit()
    {
    return unit;
    }

public Ellipsoid getEllipsoid()
    {
    return(ellipsoid);
    }

public PrimeMeridian getPrimeMeridian()
    {
    return primeMeridian;
    }

}
