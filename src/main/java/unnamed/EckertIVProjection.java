/*
 * Converts longitude and latitude in radians to plane x/y and back for this equal-area map. The
 * forward method finds an auxiliary angle theta by Newton iteration from a polynomial first guess,
 * then derives x and y from its cosine and sine. The inverse gets theta straight from y with an
 * arcsine, so it needs no iteration. Both methods write into the caller's result point and return
 * it.
 */
package unnamed;

import org.locationtech.proj4j.util.ProjectionMath;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Eckert IV equal-area pseudocylindrical projection.
 */
public class EckertIVProjection               extends Projection
{
   /**
    * Caps the Newton loop; if no step moves theta by less than 1e-07, assignPoint uses the pole
    * values instead.
    */
   public final int maxIterations = 6;
   
   @Override
   public ProjectionPoint assignPoint(double lon, double lat, ProjectionPoint result)
   {
      final double p = sin(lat) * 3.5707963267948966;
      final double lat2 = lat * lat;
      // Polynomial first guess for the auxiliary angle
      double theta = (lat2 * (0.00826809 * lat2 + 0.0218849) + 0.895168) * lat;

      // Newton iteration for the auxiliary angle
      int i;
      for(i = maxIterations; i>0; i--)
      {
         final double r = cos(theta);
         final double s = sin(theta);
         final double t = 2. + r;
         // v is the residual of the equation being solved and w is its derivative in theta (d/dθ
         // of s*t + theta is r*t - s*s + 1), so e is the Newton step.
         final double v = s * t + theta - p;
         final double w = r * t + 1. - s*s;
         final double e = v / w;

         theta -= e;

         if (abs(e) < 1e-07) break;
      }

      final double lonX;
      double latY;
      // i reaches 0 only when the loop ran out without a break; a break on the last step leaves i
      // at 1 and takes the normal branch.
      if(i < 1) 
      {
         // No convergence: snap to the pole
         lonX = lon * 0.4222382003157712;
         latY = 1.3265004281770023;
         if(theta < 0.)  latY = -latY;
      }
      else
      {
         lonX = 0.4222382003157712 * lon * (cos(theta) + 1.);
         latY = sin(theta) * 1.3265004281770023;
      }
      
      result.x = lonX;
      result.y = latY;
      
      return(result);
   }
   
   @Override
   public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint result)
   {
      final double phi;
      final double gm;
      final double rw;

      // result.y holds theta as scratch here; c must be read from it before it is overwritten with
      // the latitude.
      result.y = ProjectionMath.asin(y / 1.3265004281770023);
      final double c = cos(result.y);
      gm = (1. + c) * 0.4222382003157712;
      result.x = x / gm;

      phi = result.y;
      rw = (phi + sin(phi) * (c + 2.)) / 3.5707963267948966;
      result.y = ProjectionMath.asin(rw);

      return(result);
   }

   @Override
   public String toString()
   {
      return("Eckert IV");
   }
}
