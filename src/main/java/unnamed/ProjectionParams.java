package unnamed;

/**
 * The parameters of a map grid: either the fields, or args in the order of the grid's
 * constructor.
 */
public class ProjectionParams {
    public Object[] args;
    public Ellipsoid3 ellipsoid = Ellipsoid3.WGS84;
    public double originLat;
    public double originLon;
    public double stdParallel1;
    public double stdParallel2;
    public double scale = 1.0;
    public double falseEasting;
    public double falseNorthing;
}
