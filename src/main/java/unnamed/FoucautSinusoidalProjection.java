/*
 * Implements the Foucaut sinusoidal map projection on top of the proj4j Projection base.
 * initialize checks the blend ratio and derives its complement. assignPoint maps longitude and
 * latitude in radians to x and y, and assignRawPoint inverts that mapping. initialize has to run
 * before either conversion, because both read complement.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

import org.locationtech.proj4j.util.ProjectionMath;

/**
 * FoucautSinusoidalProjection: Projeccion Foucaut Sinusoidal
 * 
 */
public class FoucautSinusoidalProjection extends Projection {

    public double ratio;
    public double complement;

    @Override
    public String toString() {
        return "Foucaut Sinusoidal";
    }

    @Override
    public void initialize() {
        super.initialize();
        // The ratio must lie in [0, 1]; a value outside that range raises ProjectionException.
        if (this.ratio < 0. || this.ratio > 1.0) {
           
                throw new ProjectionException("-99");
            
        }
        this.complement = 1. - this.ratio;
    }

    @Override
    public ProjectionPoint assignPoint(double lam, double phi, ProjectionPoint xy) {
        double c;

        c = Math.cos(phi);
        xy.x = lam * c / (this.ratio + this.complement * c);
        // A ratio of 0 gives y = sin(phi) and a ratio of 1 gives y = phi, with x scaled by the
        // same blend of 1 and cos(phi).
        xy.y = this.ratio * phi + this.complement * Math.sin(phi);

        return xy;
    }


	@Override
	public ProjectionPoint assignRawPoint(double x, double y, ProjectionPoint xy) {
		 // With a ratio of 0, y equals sin(phi), so asin inverts it directly. Otherwise Newton
		 // steps solve ratio*t + complement*sin(t) = y for at most 10 rounds, stopping once a step
		 // is smaller than 1e-7.
		 if (this.ratio != 0.) {
			 xy.y = y;
			 int i;
	            for (i = 10; i > 0; --i) {
	                double k;

	                k = (this.ratio * xy.y + this.complement *
	                        Math.sin(xy.y) - y) / (this.ratio + this.complement *
	                        Math.cos(xy.y));
	                xy.y -= k;
	                if (Math.abs(k) < 1e-07) break;
	            }
	            // No convergence: fall back to the pole
	            if (i == 0)
	                xy.y = y < 0. ? - Math.PI / 2 : Math.PI / 2;
	        }else
	        xy.y = ProjectionMath.asin(y);
	        // x is the forward formula solved for lam using the recovered latitude.
	        double c=Math.cos(xy.y);
	        xy.x = x * (this.ratio + this.complement * c) / c;
	        return xy;
	}

}
