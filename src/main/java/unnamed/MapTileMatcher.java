package unnamed;

import java.util.ArrayList;

public class MapTileMatcher
{

    public int index;
    public String title;
    public String description;
    public String imageUrl;
    public float offsetX;
    public float offsetY;
    public int zoomLevel;
    public final Waypoint2[] corners = new Waypoint2[4];
    public Datum overlay;
    public final ArrayList<Waypoint2> points = new ArrayList<Waypoint2>();
    public final ArrayList<Waypoint2> routePoints = new ArrayList<Waypoint2>();
    public ArrayList<Waypoint2> extraPoints = new ArrayList<Waypoint2>();

    /**
     * Attempts to find the zoom level at which the pixel distance between
     * the two points is closest to the given distance
     *
     * @param distance  in pixels
     * @param latitude1 where to start measurement
     * @param longitude1 where to start measurement
     * @param latitude2 where to finish measurement
     * @param longitude2 where to finish measurement
     * @return level of zoom calculated
     */
    public static int findClosestProjection(double distance, double latitude1,
                                             double longitude1, double latitude2, double longitude2) {

        // Number of zoom levels that are tried
        final int ZOOM_MAXIMUM = 21;

        int zoomAnswer = 0;
        int[] pixels1 = new int[2];
        int[] pixels2 = new int[2];
        double min_diff_dist = Double.MAX_VALUE;
        // locate closest zoom level
        for (int currentZoom = 0; currentZoom < ZOOM_MAXIMUM; currentZoom++) {
            Projection2 prj = MercatorProjection2.forZoom(currentZoom);
            prj.metersToPixels(latitude1, longitude1, pixels1);
            prj.metersToPixels(latitude2, longitude2, pixels2);
            // Squared pixel distance, with each product taken in double. Its square root is
            // compared with the target distance.
            double squaredPixelDistance = (pixels2[1] - pixels1[1]) * (double) (pixels2[1] - pixels1[1]) + (pixels2[0] - pixels1[0])
                    * (double) (pixels2[0] - pixels1[0]);
            double diffv = Math.abs(distance - Math.sqrt(squaredPixelDistance));
            // Strict comparison, so on a tie the lower zoom level is kept.
            if (diffv < min_diff_dist) {
                min_diff_dist = diffv;
                zoomAnswer = currentZoom;
            }
        }
        return zoomAnswer;
    }
}
