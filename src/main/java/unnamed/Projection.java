package unnamed;

import java.io.Serializable;

/**
 * Base for map projections. Angular parameters are held in radians, and the setters that take
 * degrees convert them on entry. Projected output is scaled by semiMajorAxis times scaleFactor,
 * then shifted by the scaled false origin.
 */
public abstract class Projection
implements Cloneable, Serializable
{

private static final double DEG_TO_RAD = 0.017453292519943295;
private static final double RAD_TO_DEG = 57.29577951308232;

public boolean spherical;
public c11 ellipsoid = null;

public double minLatitude = -Math.PI/2;
public double minLongitude = -Math.PI;

public double maxLatitude = Math.PI/2;
public double maxLongitude = Math.PI;

public double latitudeOfOrigin = 0;
public double standardParallel1 = 0;
public double standardParallel2 = 0;
public double centralMeridian = 0;
/**
 * NaN marks these two as not set, whereas the other parameters default to 0.
 */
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
public double oneMinusEccentricitySquared = 0;
public double inverseOneMinusEccentricitySquared = 0;

public su2 primeMeridian;

public u80 unit;

public String name = null;

public double scaleFactor = 1;

public double scale = 0;
public double xOffset = 0;
public double yOffset = 0;

public cv3 datumType = null;

public Projection()
    {
    primeMeridian = su2.b("greenwich");
    unit = u80.d;

    // Loads axis and eccentricity from the default ellipsoid. The derived fields stay at 0 until
    // initialize runs.
    setEllipsoid(c11.t0);
    }

/**
 * super.clone copies fields shallowly, so the copy shares ellipsoid, unit, primeMeridian and
 * datumType. InternalError cannot occur here because the class implements Cloneable.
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

public void initialize()
    {
    // Must run again after any change to the ellipsoid, scaleFactor or false origin, because the
    // setters do not refresh these derived fields. An eccentricitySquared of 1 makes the inverse
    // infinite.
    spherical = (eccentricity == 0.0);
    oneMinusEccentricitySquared = 1.0 - eccentricitySquared;
    inverseOneMinusEccentricitySquared = 1/oneMinusEccentricitySquared;

    // For example, semiMajorAxis 6378137 with scaleFactor 1 gives a scale of 6378137. A
    // falseEasting of 500000 with scaleFactor 2 gives an xOffset of 1000000.
    scale = semiMajorAxis * scaleFactor;
    xOffset = falseEasting * scaleFactor;
    yOffset = falseNorthing * scaleFactor;
    }

public dv2 assignRawPoint(
        double x, double y, dv2 dest)
    {
    dest.a = x;
    dest.b = y;
    return(dest);
    }

public dv2 assignPoint(
        double x, double y, dv2 dest)
    {
    dest.a = x;
    dest.b = y;
    return(dest);
    }

public dv2 forwardRadians(
        dv2 src, dv2 dest)
    {
    double lam = src.a;
    // Longitude becomes relative to the central meridian. The step is skipped when the meridian is
    // 0, so lam passes through untouched.
    if (centralMeridian != 0.0)
        lam = jv2.n(lam - centralMeridian);
    return project(lam, src.b, dest);
    }

public dv2 forwardDegrees(dv2 src, dv2 dest)
    {
    double lam, phi;

    lam = src.a*DEG_TO_RAD;
    phi = src.b*DEG_TO_RAD;
    if (centralMeridian != 0.0)
        lam = jv2.n(lam - centralMeridian);
    return project(lam, phi, dest);
    }

/**
 * Projects the given radian coordinates and converts the result to output units.
 */
public final dv2 project(double lam, double phi, dv2 dest)
    {
    // assignPoint copies lam and phi unchanged here, so the base class scales raw radians.
    assignPoint(lam, phi, dest);
    // coordinates of this type are kept in degrees instead of being scaled
    if (datumType != null && datumType.equals(ev3.a))
        {
        dest.a *= RAD_TO_DEG;
        dest.b *= RAD_TO_DEG;
        }
    else
        {
        dest.a = scale * dest.a + xOffset;
        dest.b = scale * dest.b + yOffset;
        }

    return(dest);
    }

/**
 * Writes into lp in place and returns it. Degrees are derived only after the radian inverse
 * finishes.
 */
public dv2 inverseDegrees(dv2 ap, dv2 lp)
    {
    inverseRadians(ap, lp);
    lp.a *= RAD_TO_DEG;
    lp.b *= RAD_TO_DEG;
    return(lp);
    }

public dv2 inverseRadians(dv2 ap, dv2 lp)
    {
    double x, y;
    if (datumType != null && datumType.equals(ev3.a))
        {
        x = ap.a*DEG_TO_RAD;
        y = ap.b*DEG_TO_RAD;
        }
    else
        {
        // Reverses the scaling in project. A scale of 0, meaning initialize has not run or the
        // axis is 0, yields infinite or NaN values.
        x = (ap.a - xOffset) / scale;
        y = (ap.b - yOffset) / scale;
        }

    assignRawPoint(x, y, lp);
    // Longitude is clamped to [-PI, PI] before the central meridian is added back.
    if (lp.a < -Math.PI)
        lp.a = -Math.PI;
    else if (lp.a > Math.PI)
        lp.a = Math.PI;
    if (centralMeridian != 0.0)
        lp.a = jv2.n(lp.a + centralMeridian);
    return(lp);
    }

public void setName(String name)
    {
    this.name = name;
    }

public void setUnit(String name)
    {
    unit = u80.b(name);
    }

public void setEllipsoid(c11 ellipsoid)
    {
    this.ellipsoid = ellipsoid;
    // A null ellipsoid throws NullPointerException here.
    this.semiMajorAxis = ellipsoid.c;
    this.eccentricity = ellipsoid.e;
    this.eccentricitySquared = ellipsoid.f;
    }

public void setPrimeMeridian(String pmName)
    {
    primeMeridian = su2.b(pmName);
    }

public void setStandardParallel1(double degrees)
    {
    // For example, 45 degrees is stored as about 0.7854 radians.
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

public void setScaleFactor(double value)
    {
    scaleFactor = value;
    }

public void setDatumType(cv3 value)
    {
    datumType = value;
    }

public u80 getUnit()
    {
    return unit;
    }

public c11 getEllipsoid()
    {
    return(ellipsoid);
    }

public su2 getPrimeMeridian()
    {
    return primeMeridian;
    }

}
