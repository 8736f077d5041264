/*
 * Base projection that sorts its latitude of origin into a mode after the parent's initialize
 * runs, caching sine and cosine in the general case.
 */
package unnamed;

public abstract class ProjectionBase extends Projection {
    public int mode;
    public double maxLatitude2;
    public double sinLatitude;
    public double cosLatitude;

    public ProjectionBase() {
        this(Math.toRadians(45.0), Math.toRadians(45.0));
    }

    @Override
    public void initialize() {
        super.initialize();

        // Within 1e-10 of a pole, a negative latitude gives mode 2 and a positive one gives 1.
        // Otherwise a nonzero latitude gives 4 and zero gives 3. The default of 45 degrees gives
        // mode 4, with sine and cosine about 0.7071.
        if (Math.abs(Math.abs(this.latitudeOfOrigin) - Math.PI / 2) < 1.0E-10) {
            this.mode = this.latitudeOfOrigin < 0.0 ? 2 : 1;
        } else if (Math.abs(this.latitudeOfOrigin) > 1.0E-10) {
            this.mode = 4;
            this.sinLatitude = Math.sin(this.latitudeOfOrigin);
            this.cosLatitude = Math.cos(this.latitudeOfOrigin);
        } else {
            this.mode = 3;
        }

    }

    public ProjectionBase(final double latitudeOfOrigin, final double centralMeridian) {
        this.maxLatitude2 = 90;
        this.latitudeOfOrigin = latitudeOfOrigin;
        this.centralMeridian = centralMeridian;
        this.initialize();
    }
}
