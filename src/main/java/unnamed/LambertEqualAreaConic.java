/*
 * Sets up the inherited Albers projection with standard parallels at 45° and 90°, negated for the
 * southern hemisphere, and a latitude range of 0° to 90°.
 */
package unnamed;

/**
 * Implementation of Lambert Equal Area Conic projection.
 */
public class LambertEqualAreaConic
extends AlbersProjection
{

public LambertEqualAreaConic()
    {
    this(false);
    }

public LambertEqualAreaConic(boolean southernHemisphere)
    {
    minLatitude = Math.toRadians(0);
    maxLatitude = Math.toRadians(90);
    standardParallel1 = southernHemisphere ? -Math.PI / 4 : Math.PI / 4;
    standardParallel2 = southernHemisphere ? -Math.PI / 2 : Math.PI / 2;

    initialize();
    }

@Override
public String toString()
    {
    return("Lambert Equal Area Conic");
    }

}
