package unnamed;

import org.locationtech.proj4j.ProjectionException;

/**
 * Provides the projection formulas for the Swiss Oblique Mercator projection.
 */
public class SwissObliqueMercator extends Projection {
    public double scaleB, cosAlpha0, sinAlpha0, scaleK, lat0, eccFactor, psiOffset;
    
    @Override
    public void initialize() {
        super.initialize();
        lat0 = latitudeOfOrigin;
        // Half the eccentricity, used in the isometric latitude term.
        eccFactor = eccentricity * 0.5;
        
        double cosPo = Math.cos(lat0);
        double cosPo2 = cosPo * cosPo;
        
        // sqrt(1 + E2 * cos^4(lat0) / (1 - E2))
        scaleB  = Math.sqrt(eccentricitySquared * cosPo2 * cosPo2 * inverseOneMinusEccentricitySquared + 1);
    
        // arcsin(sin(lat0)/B)
        double sinPo = Math.sin(lat0);
        sinAlpha0 = sinPo / scaleB;
        double a0 = Math.asin(sinAlpha0);
        cosAlpha0 = Math.cos(a0);
        double term = sinPo * eccentricity;
        // Constant that maps the latitude of origin onto the sphere latitude a0.
        psiOffset =
            Math.log  (Math.tan ((a0 * 0.5) + (Math.PI/4)))
          - scaleB
            * ( Math.log (Math.tan ((lat0 * 0.5) + (Math.PI/4)))
               - eccFactor * Math.log ((term + 1) / (1 - term))
              );
 
        // k * sqrt(1-E2)/(1-E2*sin^2(lat0))
        scaleK = 
            scaleCoefficient * Math.sqrt(oneMinusEccentricitySquared) /
            (1 - (term * term));
    }

    /**
     * Transforms the latitude and longitude coordinates to projected 
     * map units.
     * 
     * @param longitude Longitude in radians.
     * @param latitude Latitude in radians. 
     * @param point the projection point in which to store the result.
     * @return the given point.
     */
    @Override
    public ProjectionPoint assignPoint(double longitude, double latitude, ProjectionPoint point) {
        double term = eccentricity * Math.sin(latitude);
        // Latitude on the conformal sphere.
        double Spsi = 
                Math.atan (
                    Math.exp(
                        scaleB 
                        * (   Math.log (Math.tan ((latitude * 0.5) + (Math.PI/4)))
                            - eccFactor 
                            * Math.log ((term + 1) / (1 - term)))
                        + psiOffset))
                * 2
                - (Math.PI/2);
    
        // Longitude is scaled by B on the sphere; the inverse divides by it again.
        double myLam = scaleB * longitude;
        
        double sinLam = Math.sin (myLam);
        double cosLam = Math.cos (myLam);
        
        double cosPs    = Math.cos (Spsi);
        double sinPs    = Math.sin (Spsi);
        
        // Rotates to the oblique system whose equator passes through the origin.
        double Sb = cosAlpha0 * sinPs 
                     - sinAlpha0 * cosPs * cosLam;
        
        double Sla0  = Math.asin (Sb);

        double Shdp = Math.asin (cosPs * sinLam / Math.cos (Sla0));
        point.x = Shdp * scaleK;
        // Mercator northing on the oblique sphere, scaled by scaleK.
        point.y =
                scaleK  
        		*  Math.log(Math.tan((Sla0 * 0.5) + (Math.PI/4)));
        return point;
    }

    /**
     * Transforms projected map coordinates x,y to longitude and latitude
     * in radians.
     * 
     * @param x the map x coordinate in projected units.
     * @param y the map y coordinate in projected units.
     * @param point the inverse projected point in which to store the 
     *        result.
     * @return the given point.
     */
    @Override
    public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint point) {
        double Spsi = 2 * (Math.atan(Math.exp(y/scaleK)) - Math.PI/4);
        double Shdp = x / scaleK;
        
        double cosPs    = Math.cos (Spsi);
        double sinPs    = Math.sin (Spsi);
        double cosLam   = Math.cos (Shdp);
        double sinLam   = Math.sin (Shdp);
        
        double Sla0 = Math.asin(
                            cosAlpha0 * sinPs 
                            + sinAlpha0 * cosPs * cosLam);
        
        double longitude = Math.asin(
                        (cosPs * sinLam) 
                        /
                        Math.cos (Sla0));
    
        // Isometric latitude that the Newton loop solves against.
        double isoLat =
            (psiOffset
             - Math.log (Math.tan ((Sla0 * 0.5) + (Math.PI/4)))
            ) / 
            scaleB;
        
        double lat = Sla0;
        
        // Newton iteration for the latitude
        int nIter = 6;
        int i;
        // At most 6 steps, stopping once a step is below 1e-10 rad.
        for (i =nIter;i != 0;i--)
        {
            double term = eccentricity * Math.sin (lat);
            double latDelta =
                (Math.log (Math.tan ((lat * 0.5) + (Math.PI/4)))
                 + isoLat
                 - eccFactor * Math.log ((term + 1) / (1 - term)))
                * (1 - term * term) * Math.cos (lat) * inverseOneMinusEccentricitySquared;
            lat -= latDelta;
            if (Math.abs(latDelta) < 1.0e-10)
                break;
        }
        
        // i reaches 0 only if all 6 steps ran without converging.
        if (i == 0)
            throw new ProjectionException ("I_ERROR");
    
        // Result holds longitude in x and latitude in y, both in radians.
        point.x= longitude / scaleB;
        point.y= lat;
        return point;
    }

    /**
     * Returns the name of this projection.
     *
     * @return The projection name.
     */
    public String toString() { 
        return "Swiss Oblique Mercator"; 
    }
}
