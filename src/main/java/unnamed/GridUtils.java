/*
 * Provides two grid helpers: one keeps only candidates that no kept candidate dominates, the other
 * lists every tile covering a bounding box at a zoom level, each with its pixel position relative
 * to an origin.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class GridUtils {
    public static List<Candidate> filterNonDominated(List<Candidate> candidates) {
        // Sorts the caller's list in place, descending by natural order, and keeps each candidate
        // that no already kept one dominates; the result stays in that sorted order.
        Collections.sort(candidates, Collections.reverseOrder());
        List<Candidate> nonDominated = new LinkedList<>();

        for (Candidate candidate : candidates) {
            boolean addFlag = true;

            for (Candidate dominated : nonDominated) {
                if (dominated.dominates(candidate)) {
                    addFlag = false;
                    break;
                }
            }

            if (addFlag) {
                nonDominated.add(candidate);
            }
        }

        return nonDominated;
    }

    public static List<TilePair> buildGridPoints(BoundingBox bbox, byte zoomLevel, GeoPoint3 origin, int scaleFactor) {
        int minLat = MathUtils.toTileX(bbox.left, zoomLevel);
        int minLng = MathUtils.toTileY(bbox.top, zoomLevel);
        int maxLat = MathUtils.toTileX(bbox.right, zoomLevel);
        int maxLng = MathUtils.toTileY(bbox.bottom, zoomLevel);
        // minLat and maxLat are tile columns from toTileX, minLng and maxLng tile rows from
        // toTileY; for example columns 3 to 5 and rows 7 to 8 give 3 × 2 = 6 tiles, added row by
        // row.
        List<TilePair> tiles = new ArrayList<>((maxLat - minLat + 1) * (maxLng - minLng + 1));

        for (int lng = minLng; lng <= maxLng; ++lng) {
            for (int lat = minLat; lat <= maxLat; ++lat) {
                double tileX = MathUtils.tileToPixel(lat, scaleFactor) - origin.posX;
                double tileY = MathUtils.tileToPixel(lng, scaleFactor) - origin.posY;
                GridInfo gridInfo = new GridInfo(lat, lng, zoomLevel, scaleFactor);
                GeoPoint3 tileCenter = new GeoPoint3(tileX, tileY);
                tiles.add(new TilePair(gridInfo, tileCenter));
            }
        }

        return tiles;
    }
}
