/*
 * Calibrates a map tile by estimating the projected and geographic coordinates of its four pixel
 * corners from reference points in map.extraPoints, then fills map.corners and map.index. When the
 * points already sit on the corner layout that hasValidLayout accepts, projectCorners,
 * projectCornersWith and reprojectCorners convert them directly. Otherwise they hand off to
 * calibrateFromPoints, calibrateWithProjection or calibrateFromCandidates. Those average affine
 * fits over triangles of points (calibrateByTriangles), or fall back to averaging
 * rotation-and-scale fits over point pairs (buildCornerPair). They then overwrite map.extraPoints
 * with the four corners and call back into the converting method. The points' projX and projY
 * fields are shared working state: they are written during fitting and read by later steps.
 */
package unnamed;

import org.locationtech.proj4j.CoordinateReferenceSystem;

import android.util.Log;

import java.util.ArrayList;

/**
 * Every method here that returns a MapTileMatcher returns the one it was given, changed in place.
 */
public class MapCalibrator {

    /**
     * Fits an affine map from pixel to projected coordinates on each chosen triangle of
     * candidates, evaluates it at every corner's pixel position, and stores in the corners the
     * mean over the triangles that solved. Returns false, leaving corners unchanged, when there
     * are fewer than three candidates or no triangle solves.
     */
    public static boolean calibrateByTriangles(ArrayList<Waypoint2> candidates, Waypoint2[] corners) {
        int pointCount = candidates.size();
        int[][] trianguloPosible1 = {{0, 1, 2}};
        int[][] trianguloPosible3 = {{0, 1, 2}, {0, 1, 3}, {1, 2, 3}};
        int[][] trianguloPosible4 = {{0, 1, 2}, {0, 1, 3},
                {0, 1, 4}, {0, 2, 3},
                {0, 2, 4}, {1, 2, 3},
                {1, 2, 4}, {1, 3, 4},
                {2, 3, 4}};
        // Index triples into candidates: three points give one triangle, four give three, and five
        // or more give the nine listed. Those nine use only indices 0 to 4, so candidates beyond
        // the fifth are never read.
        int[][] numpointpossible = trianguloPosible1;

        if (pointCount < 3) return false;
        if (pointCount != 3) {
            switch (pointCount) {
                case (4):
                    numpointpossible = trianguloPosible3;
                    break;
                default:
                    numpointpossible = trianguloPosible4;
            }
        }

        int triangulosok = 0;

        for (int[] ints : numpointpossible) {
            int p1 = ints[0];
            int p2 = ints[1];
            int p3 = ints[2];
            Waypoint2 g1 = candidates.get(p1);
            Waypoint2 g2 = candidates.get(p2);
            Waypoint2 g3 = candidates.get(p3);
            boolean ok = true;
            // ys holds projX and xs holds projY despite their names; solving a·linea = ys gives
            // projX = linea[0]·pixelX + linea[1]·pixelY + linea[2], and linealon gives projY the
            // same way.
            double[] ys = {g1.projX, g2.projX, g3.projX};
            double[] xs = {g1.projY, g2.projY, g3.projY};
            double[] linea = {0, 0, 0};
            double[] linealon = {0, 0, 0};
            // the solver gets its own copy of the pixel matrix for each axis
            double[][] a = {{g1.pixelX, g1.pixelY, 1.0},
                    {g2.pixelX, g2.pixelY, 1.0},
                    {g3.pixelX, g3.pixelY, 1.0}};

            double[][] aa = {{g1.pixelX, g1.pixelY, 1.0},
                    {g2.pixelX, g2.pixelY, 1.0},
                    {g3.pixelX, g3.pixelY, 1.0}};

            // The boolean result gates each step: the second axis is solved only if the first
            // succeeded, and a triangle contributes to the corners only when both did.
            GaussianSolver c = new GaussianSolver();
            ok = c.backSubstitute(a, ys, linea, 3);
            if (ok) ok = c.backSubstitute(aa, xs, linealon, 3);
            if (ok) {
                triangulosok++;
                for (Waypoint2 punto : corners) {
                    // A NaN start value is reset to 0 so the first solved triangle seeds the sum;
                    // a start value that is already a number is kept and added into the sum.
                    if (Double.isNaN(punto.projX)) punto.projX = 0;
                    if (Double.isNaN(punto.projY)) punto.projY = 0;
                    punto.projX = punto.projX + (linea[0] * punto.pixelX + linea[1] * punto.pixelY + linea[2]);
                    punto.projY = punto.projY + (linealon[0] * punto.pixelX + linealon[1] * punto.pixelY + linealon[2]);
                }
            }
        }
        //calculamos la media
        if (triangulosok > 0) {
            // Divides the sums by the number of solved triangles. With four candidates and two of
            // the three triangles solved, each corner holds the mean of two estimates.
            for (Waypoint2 punto : corners) {
                punto.projX = punto.projX / triangulosok;
                punto.projY = punto.projY / triangulosok;
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Converts the four corner points in map.extraPoints through map.overlay into new map.corners
     * objects, copies their pixel positions, then sets map.index from corners 0 and 3. If the
     * points lack the corner layout, calibrateFromPoints rebuilds them and calls this method
     * again. That inner call fills map.corners, and map.index is then computed once there and once
     * here.
     */
    public static MapTileMatcher projectCorners(MapTileMatcher map) throws Exception {
        double[] x = new double[2];
        if (!hasValidLayout(map, map.extraPoints)) {
            calibrateFromPoints(map);
        } else {
            Datum proj = map.overlay;
            for (int i = 0; i < 4; i++) {
                map.corners[i] = new Waypoint2();
            }

            // The corners are fresh objects, so map.extraPoints keep their own lon/lat. x is
            // shared, so each result is read before the next conversion. x[0] becomes lat and x[1]
            // lon.
            double[] lonlat = {map.extraPoints.get(0).lat, map.extraPoints.get(0).lon};
            proj.fromWgs84(lonlat, x);
            map.corners[0].lon = x[1];
            map.corners[0].lat = x[0];

            lonlat = new double[]{map.extraPoints.get(2).lat, map.extraPoints.get(2).lon};
            proj.fromWgs84(lonlat, x);
            map.corners[2].lon = x[1];
            map.corners[2].lat = x[0];

            lonlat = new double[]{map.extraPoints.get(1).lat, map.extraPoints.get(1).lon};
            proj.fromWgs84(lonlat, x);
            map.corners[1].lon = x[1];
            map.corners[1].lat = x[0];

            lonlat = new double[]{map.extraPoints.get(3).lat, map.extraPoints.get(3).lon};
            proj.fromWgs84(lonlat, x);
            map.corners[3].lon = x[1];
            map.corners[3].lat = x[0];

            // Pixel positions are copied unchanged; only the coordinates pass through the datum.
            map.corners[0].pixelX = map.extraPoints.get(0).pixelX;
            map.corners[2].pixelX = map.extraPoints.get(2).pixelX;
            map.corners[3].pixelX = map.extraPoints.get(3).pixelX;
            map.corners[1].pixelX = map.extraPoints.get(1).pixelX;
            map.corners[0].pixelY = map.extraPoints.get(0).pixelY;
            map.corners[2].pixelY = map.extraPoints.get(2).pixelY;
            map.corners[3].pixelY = map.extraPoints.get(3).pixelY;
            map.corners[1].pixelY = map.extraPoints.get(1).pixelY;

        }

        // Corners 0 and 3 share pixel X 0 in the checked layout; their lat and lon here are the
        // datum outputs x[0] and x[1] stored above.
        map.index = MapTileMatcher.findClosestProjection(map.offsetX,
                map.corners[0].lat, map.corners[0].lon, map.corners[3].lat, map.corners[3].lon);
        return map;
    }

    /**
     * Follows the same flow as projectCorners, but each corner goes through crs.forwardSwapped
     * instead of map.overlay, and an invalid layout is handed to calibrateWithProjection. system
     * is only passed along to that call.
     */
    public static MapTileMatcher projectCornersWith(MapTileMatcher map, CrsTransformer crs, CoordinateReferenceSystem system) throws Exception {
        double[] x = new double[2];
        if (!hasValidLayout(map, map.extraPoints)) {
            calibrateWithProjection(map, crs, system);
        } else {
            for (int i = 0; i < 4; i++) {
                map.corners[i] = new Waypoint2();
            }

            // forwardSwapped is given lat before lon, and its x[0] is stored as lat and x[1] as
            // lon, the same field order projectCorners uses.
            crs.forwardSwapped(map.extraPoints.get(0).lat, map.extraPoints.get(0).lon, x);
            map.corners[0].lon = x[1];
            map.corners[0].lat = x[0];

            crs.forwardSwapped(map.extraPoints.get(2).lat, map.extraPoints.get(2).lon, x);
            map.corners[2].lon = x[1];
            map.corners[2].lat = x[0];

            crs.forwardSwapped(map.extraPoints.get(1).lat, map.extraPoints.get(1).lon, x);
            map.corners[1].lon = x[1];
            map.corners[1].lat = x[0];

            crs.forwardSwapped(map.extraPoints.get(3).lat, map.extraPoints.get(3).lon, x);
            map.corners[3].lon = x[1];
            map.corners[3].lat = x[0];

            map.corners[0].pixelX = map.extraPoints.get(0).pixelX;
            map.corners[2].pixelX = map.extraPoints.get(2).pixelX;
            map.corners[3].pixelX = map.extraPoints.get(3).pixelX;
            map.corners[1].pixelX = map.extraPoints.get(1).pixelX;
            map.corners[0].pixelY = map.extraPoints.get(0).pixelY;
            map.corners[2].pixelY = map.extraPoints.get(2).pixelY;
            map.corners[3].pixelY = map.extraPoints.get(3).pixelY;
            map.corners[1].pixelY = map.extraPoints.get(1).pixelY;

        }

        map.index = MapTileMatcher.findClosestProjection(map.offsetX,
                map.corners[0].lat, map.corners[0].lon, map.corners[3].lat, map.corners[3].lon);
        return map;
    }


    /**
     * Estimates the four corners from the geographic reference points in map.extraPoints, using
     * the projection from ProjectionUtil.buildProjection. It then replaces map.extraPoints with
     * those corners and delegates to projectCorners. Throws when no projection can be built, or
     * when neither the triangle fit nor any point pair yields corners.
     */
    public static MapTileMatcher calibrateFromPoints(MapTileMatcher map) throws Exception {
        int parCounter;
        ArrayList<Waypoint2[]> parList;
        double[] x = new double[]{0, 0};
        Waypoint2[] corners = Waypoint2.createArray(4);

        // Sets up the corner layout that hasValidLayout checks: 0 at the pixel origin, 2 at the
        // last pixel X (offsetY - 1), 3 at the last pixel Y (offsetX - 1), and 1 at both. With
        // offsetY 1000 and offsetX 500, corner 1 sits at pixel (999, 499).
        corners[2].pixelX = map.offsetY - 1;
        corners[1].pixelX = map.offsetY - 1;
        corners[3].pixelY = map.offsetX - 1;
        corners[1].pixelY = map.offsetX - 1;
        GridDefinition datum = ProjectionUtil.buildProjection(map);
        if (datum == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }
        ArrayList<Waypoint2> candidatos = new ArrayList<Waypoint2>();
        // Only non-null points with a longitude become candidates. Their projX and projY are
        // overwritten with the projected lat/lon, so calibrateByTriangles fits in this
        // projection's space.
        for (Waypoint2 puntoTemp : map.extraPoints) {
            if (puntoTemp != null) {
                if (!Double.isNaN(puntoTemp.lon)) {
                    datum.project(puntoTemp.lat, puntoTemp.lon, x);
                    puntoTemp.projX = x[0];
                    puntoTemp.projY = x[1];
                    candidatos.add(puntoTemp);
                }
            }
        }
        // The || short-circuits, so calibrateByTriangles is never called with fewer than three
        // candidates. When it returns false, the corners keep the values they had before the call.
        if (candidatos.size() < 3 || !calibrateByTriangles(candidatos, corners)) {
            //no se ha podido calibrar, a por pares
            parList = new ArrayList<Waypoint2[]>();
            parCounter = map.extraPoints.size();
            Waypoint2[] puntosdepar = new Waypoint2[2];
            // Every pair j<k of the original points is tried, whether or not the triangle step
            // used them.
            for (int j = 0; j < parCounter - 1; j++) {
                for (int k = j + 1; k < parCounter; k++) {
                    if (!Double.isNaN(map.extraPoints.get(j).lon) && !Double.isNaN(map.extraPoints.get(k).lon)) {
                        // A pair counts only when its points are more than a tenth of the tile
                        // apart on both pixel axes, e.g. more than 100 pixels in X when offsetY is
                        // 1000. buildCornerPair divides by these pixel differences.
                        if ((Math.abs(map.extraPoints.get(j).pixelX - map.extraPoints.get(k).pixelX) > map.offsetY / 10) &&
                                (Math.abs(map.extraPoints.get(j).pixelY - map.extraPoints.get(k).pixelY) > map.offsetX / 10)) {
                            //creamos un par de coordenadas
                            datum.project(map.extraPoints.get(j).lat, map.extraPoints.get(j).lon, x);
                            map.extraPoints.get(j).projX = x[0];
                            map.extraPoints.get(j).projY = x[1];
                            datum.project(map.extraPoints.get(k).lat, map.extraPoints.get(k).lon, x);
                            map.extraPoints.get(k).projX = x[0];
                            map.extraPoints.get(k).projY = x[1];
                            // Reusing puntosdepar across pairs works because buildCornerPair
                            // builds and returns a new array and keeps no reference to its input.
                            puntosdepar[0] = map.extraPoints.get(j);
                            puntosdepar[1] = map.extraPoints.get(k);
                            // A pair whose corner estimate throws is logged and skipped, so one
                            // bad pair doesn't stop the rest.
                            try {
                                parList.add(buildCornerPair(puntosdepar, map.offsetY, map.offsetX));
                            } catch (Exception e) {
                                Log.e("oruxmaps-->", "error de Dos a Esquinas");
                            }
                        }
                    }
                }
            }
            parCounter = parList.size();
            if (parCounter == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");

                throw new Exception("Mapa no calibrado");
            }
            // The sums start from zero rather than from whatever createArray put in projX and
            // projY.
            corners[0].projX = 0;
            corners[1].projX = 0;
            corners[2].projX = 0;
            corners[3].projX = 0;
            corners[0].projY = 0;
            corners[1].projY = 0;
            corners[2].projY = 0;
            corners[3].projY = 0;

            // Each pair contributes one estimate per corner. With three usable pairs, each corner
            // gets the mean of three estimates.
            for (int j = 0; j < parCounter; j++) {
                corners[0].projX += parList.get(j)[0].projX;
                corners[1].projX += parList.get(j)[1].projX;
                corners[2].projX += parList.get(j)[2].projX;
                corners[3].projX += parList.get(j)[3].projX;

                corners[0].projY += parList.get(j)[0].projY;
                corners[1].projY += parList.get(j)[1].projY;
                corners[2].projY += parList.get(j)[2].projY;
                corners[3].projY += parList.get(j)[3].projY;
            }
            //calculamos la media
            corners[0].projX /= parCounter;
            corners[1].projX /= parCounter;
            corners[2].projX /= parCounter;
            corners[3].projX /= parCounter;
            corners[0].projY /= parCounter;
            corners[1].projY /= parCounter;
            corners[2].projY /= parCounter;
            corners[3].projY /= parCounter;

        }
        // Converts each averaged corner back to geographic coordinates, storing x[0] as lat and
        // x[1] as lon.
        datum.unproject(corners[0].projX, corners[0].projY, x);
        corners[0].lon = x[1];
        corners[0].lat = x[0];
        datum.unproject(corners[1].projX, corners[1].projY, x);
        corners[1].lon = x[1];
        corners[1].lat = x[0];
        datum.unproject(corners[2].projX, corners[2].projY, x);
        corners[2].lon = x[1];
        corners[2].lat = x[0];
        datum.unproject(corners[3].projX, corners[3].projY, x);
        corners[3].lon = x[1];
        corners[3].lat = x[0];
        // The original reference points are dropped and replaced by the four corners in index
        // order 0 to 3, the order hasValidLayout reads them in.
        map.extraPoints.clear();
        map.extraPoints.add(corners[0]);
        map.extraPoints.add(corners[1]);
        map.extraPoints.add(corners[2]);
        map.extraPoints.add(corners[3]);
        // projectCorners re-checks the layout; only if hasValidLayout accepts these points does it
        // convert them instead of calling this method again.
        return projectCorners(map);
    }


    /**
     * Takes the same steps as calibrateFromPoints, but crs supplies project and unproject in place
     * of a projection built from the map, and projectCornersWith is the final step. A null crs
     * throws before any reference point is read.
     */
    public static MapTileMatcher calibrateWithProjection(MapTileMatcher map, CrsTransformer crs, CoordinateReferenceSystem system) throws Exception {
        int parCounter;
        ArrayList<Waypoint2[]> parList;
        double[] x = new double[]{0, 0};
        Waypoint2[] corners = Waypoint2.createArray(4);

        corners[2].pixelX = map.offsetY - 1;
        corners[1].pixelX = map.offsetY - 1;
        corners[3].pixelY = map.offsetX - 1;
        corners[1].pixelY = map.offsetX - 1;

        if (crs == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }
        ArrayList<Waypoint2> candidatos = new ArrayList<Waypoint2>();
        for (Waypoint2 puntoTemp : map.extraPoints) {
            if (puntoTemp != null) {
                if (!Double.isNaN(puntoTemp.lon)) {
                    // crs.project fills x[0] and x[1] as projX and projY, so both the triangle and
                    // pair fits work in crs's projected space.
                    crs.project(puntoTemp.lat, puntoTemp.lon, x);
                    puntoTemp.projX = x[0];
                    puntoTemp.projY = x[1];
                    candidatos.add(puntoTemp);
                }
            }
        }
        if (candidatos.size() < 3 || !calibrateByTriangles(candidatos, corners)) {
            //no se ha podido calibrar, a por pares
            parList = new ArrayList<Waypoint2[]>();
            parCounter = map.extraPoints.size();
            Waypoint2[] puntosdepar = new Waypoint2[2];
            for (int j = 0; j < parCounter - 1; j++) {
                for (int k = j + 1; k < parCounter; k++) {
                    if (!Double.isNaN(map.extraPoints.get(j).lon) && !Double.isNaN(map.extraPoints.get(k).lon)) {
                        if ((Math.abs(map.extraPoints.get(j).pixelX - map.extraPoints.get(k).pixelX) > map.offsetY / 10) &&
                                (Math.abs(map.extraPoints.get(j).pixelY - map.extraPoints.get(k).pixelY) > map.offsetX / 10)) {
                            //creamos un par de coordenadas
                            crs.project(map.extraPoints.get(j).lat, map.extraPoints.get(j).lon, x);
                            map.extraPoints.get(j).projX = x[0];
                            map.extraPoints.get(j).projY = x[1];
                            crs.project(map.extraPoints.get(k).lat, map.extraPoints.get(k).lon, x);
                            map.extraPoints.get(k).projX = x[0];
                            map.extraPoints.get(k).projY = x[1];
                            puntosdepar[0] = map.extraPoints.get(j);
                            puntosdepar[1] = map.extraPoints.get(k);
                            try {
                                parList.add(buildCornerPair(puntosdepar, map.offsetY, map.offsetX));
                            } catch (Exception e) {
                                Log.e("oruxmaps-->", "error de Dos a Esquinas");
                            }
                        }
                    }
                }
            }
            parCounter = parList.size();
            // As in calibrateFromPoints, no usable pair means the map can't be calibrated. The
            // method throws before map.extraPoints is changed.
            if (parCounter == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            corners[0].projX = 0;
            corners[1].projX = 0;
            corners[2].projX = 0;
            corners[3].projX = 0;
            corners[0].projY = 0;
            corners[1].projY = 0;
            corners[2].projY = 0;
            corners[3].projY = 0;

            for (int j = 0; j < parCounter; j++) {
                corners[0].projX += parList.get(j)[0].projX;
                corners[1].projX += parList.get(j)[1].projX;
                corners[2].projX += parList.get(j)[2].projX;
                corners[3].projX += parList.get(j)[3].projX;

                corners[0].projY += parList.get(j)[0].projY;
                corners[1].projY += parList.get(j)[1].projY;
                corners[2].projY += parList.get(j)[2].projY;
                corners[3].projY += parList.get(j)[3].projY;
            }
            //calculamos la media
            corners[0].projX /= parCounter;
            corners[1].projX /= parCounter;
            corners[2].projX /= parCounter;
            corners[3].projX /= parCounter;
            corners[0].projY /= parCounter;
            corners[1].projY /= parCounter;
            corners[2].projY /= parCounter;
            corners[3].projY /= parCounter;

        }
        crs.unproject(corners[0].projX, corners[0].projY, x);
        corners[0].lon = x[1];
        corners[0].lat = x[0];
        crs.unproject(corners[1].projX, corners[1].projY, x);
        corners[1].lon = x[1];
        corners[1].lat = x[0];
        crs.unproject(corners[2].projX, corners[2].projY, x);
        corners[2].lon = x[1];
        corners[2].lat = x[0];
        crs.unproject(corners[3].projX, corners[3].projY, x);
        corners[3].lon = x[1];
        corners[3].lat = x[0];
        map.extraPoints.clear();
        map.extraPoints.add(corners[0]);
        map.extraPoints.add(corners[1]);
        map.extraPoints.add(corners[2]);
        map.extraPoints.add(corners[3]);
        // system goes only to projectCornersWith, which routes back here if the new points fail
        // the layout check.
        return projectCornersWith(map, crs, system);

    }

    /**
     * When map.extraPoints already has the corner layout, takes their projX and projY as known and
     * unprojects them to write lat and lon back into those same points, then runs projectCorners.
     * Otherwise calibrateFromCandidates builds corner points from projected coordinates and calls
     * back here. In both cases map.index is then recomputed from map.corners.
     */
    public static MapTileMatcher reprojectCorners(MapTileMatcher map) throws Exception {
        double[] x;
        if (hasValidLayout(map, map.extraPoints)) {
            GridDefinition proyeccion = ProjectionUtil.buildProjection(map);

            if (proyeccion == null) {
                Log.e("oruxmaps-->", "error obteniendo proyección");
                // Throws an exception with no message when the map yields no projection.
                throw new Exception();
            }
            x = new double[]{0, 0};
            // Unlike projectCorners, this writes into the existing extraPoints objects rather than
            // fresh ones, overwriting their lat and lon.
            proyeccion.unproject(map.extraPoints.get(0).projX, map.extraPoints.get(0).projY, x);
            map.extraPoints.get(0).lat = x[0];
            map.extraPoints.get(0).lon = x[1];
            proyeccion.unproject(map.extraPoints.get(2).projX, map.extraPoints.get(2).projY, x);
            map.extraPoints.get(2).lat = x[0];
            map.extraPoints.get(2).lon = x[1];
            proyeccion.unproject(map.extraPoints.get(3).projX, map.extraPoints.get(3).projY, x);
            map.extraPoints.get(3).lat = x[0];
            map.extraPoints.get(3).lon = x[1];
            proyeccion.unproject(map.extraPoints.get(1).projX, map.extraPoints.get(1).projY, x);
            map.extraPoints.get(1).lat = x[0];
            map.extraPoints.get(1).lon = x[1];
            // The switch has to happen before projectCorners, which converts through map.overlay.
            if (proyeccion.hasDatumShift()) {
                //utiliza un datum que necesita desplazamiento
                map.overlay = DatumRegistry.defaultDatum;
            }
            // hasValidLayout looks only at pixel positions, which were not changed above, so
            // projectCorners converts these points without recalibrating.
            projectCorners(map);
        } else {
            calibrateFromCandidates(map);
        }
        map.index = MapTileMatcher.findClosestProjection(map.offsetX,
                map.corners[0].lat, map.corners[0].lon, map.corners[3].lat, map.corners[3].lon);
        return map;
    }


    /**
     * Builds the four corners from points whose projX is already set, so no projection is applied
     * to the inputs. It copies zone and flag from the first such point onto every corner and fits
     * by triangles or pairs as the other calibrators do. It then replaces map.extraPoints with the
     * corners and calls reprojectCorners to fill in lat and lon.
     */
    public static MapTileMatcher calibrateFromCandidates(MapTileMatcher map) throws Exception {
        ArrayList<Waypoint2> candidatos;
        ArrayList<Waypoint2[]> entable;
        Waypoint2[] corners = Waypoint2.createArray(4);

        corners[2].pixelX = map.offsetY - 1;
        corners[1].pixelX = map.offsetY - 1;
        corners[3].pixelY = map.offsetX - 1;
        corners[1].pixelY = map.offsetX - 1;

        // zone and flag come from the first point that has a projX, or default to "0" and true
        // when no point has one.
        corners[0].zone = firstLabel(map.extraPoints);
        corners[1].zone = corners[0].zone;
        corners[2].zone = corners[0].zone;
        corners[3].zone = corners[0].zone;
        corners[0].flag = firstFlag(map.extraPoints);
        corners[1].flag = corners[0].flag;
        corners[2].flag = corners[0].flag;
        corners[3].flag = corners[0].flag;
        candidatos = new ArrayList<Waypoint2>();
        for (Waypoint2 puntoTemp : map.extraPoints) {
            if (puntoTemp != null) {
                // Candidates are chosen by projX here, not by lon, because their projected values
                // are used as given and not recomputed.
                if (!Double.isNaN(puntoTemp.projX)) {
                    candidatos.add(puntoTemp);
                }
            }
        }
        if (candidatos.size() < 3 || !calibrateByTriangles(candidatos, corners)) {
            //no se ha podido calibrar, a por pares
            entable = new ArrayList<Waypoint2[]>();
            for (int j = 0; j < map.extraPoints.size() - 1; j++) {
                for (int k = j + 1; k < map.extraPoints.size(); k++) {
                    // The try wraps the checks as well as buildCornerPair, so an exception from
                    // either point of a pair is logged and skips just that pair.
                    try {
                        if (!Double.isNaN(map.extraPoints.get(j).projX) && !Double.isNaN(map.extraPoints.get(k).projX)) {
                            if ((Math.abs(map.extraPoints.get(j).pixelX - map.extraPoints.get(k).pixelX) > map.offsetY / 10) &&
                                    (Math.abs(map.extraPoints.get(j).pixelY - map.extraPoints.get(k).pixelY) > map.offsetX / 10)) {
                                entable.add(buildCornerPair(new Waypoint2[]{map.extraPoints.get(j),
                                                map.extraPoints.get(k)}, map.offsetY,
                                        map.offsetX));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error pasando a Dos esquinas");
                    }
                }
            }
            int parCounter = entable.size();
            // With no usable pair the method throws before map.extraPoints is touched, so the
            // reference points stay as they were.
            if (parCounter == 0) {
                Log.e("oruxmaps-->", "error Mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            } else {
                corners[0].projX = 0;
                corners[1].projX = 0;
                corners[2].projX = 0;
                corners[3].projX = 0;
                corners[0].projY = 0;
                corners[1].projY = 0;
                corners[2].projY = 0;
                corners[3].projY = 0;

                for (int j = 0; j < parCounter; j++) {
                    corners[0].projX += entable.get(j)[0].projX;
                    corners[1].projX += entable.get(j)[1].projX;
                    corners[2].projX += entable.get(j)[2].projX;
                    corners[3].projX += entable.get(j)[3].projX;

                    corners[0].projY += entable.get(j)[0].projY;
                    corners[1].projY += entable.get(j)[1].projY;
                    corners[2].projY += entable.get(j)[2].projY;
                    corners[3].projY += entable.get(j)[3].projY;
                }
                //calculamos la media
                corners[0].projX /= parCounter;
                corners[1].projX /= parCounter;
                corners[2].projX /= parCounter;
                corners[3].projX /= parCounter;
                corners[0].projY /= parCounter;
                corners[1].projY /= parCounter;
                corners[2].projY /= parCounter;
                corners[3].projY /= parCounter;

            }
        }
        map.extraPoints.clear();
        map.extraPoints.add(corners[0]);
        map.extraPoints.add(corners[1]);
        map.extraPoints.add(corners[2]);
        map.extraPoints.add(corners[3]);
        // reprojectCorners sees the corner layout set above and unprojects these corners. Its
        // return value is ignored because map is changed in place.
        reprojectCorners(map);
        return map;
    }


    /**
     * Accepts the list only when its first four points sit on the tile's corners: 0 at pixel
     * (0,0), 2 at (last X, 0), 3 at (0, last Y) and 1 at (last X, last Y). The last X may be
     * offsetY or offsetY - 1, and the last Y offsetX or offsetX - 1. Points after index 3 are not
     * checked. Any exception, such as a list shorter than four, is logged and yields false.
     */
    public static boolean hasValidLayout(MapTileMatcher map, ArrayList<Waypoint2> puntos) {
        boolean ok = false;

        try {
            // The zero coordinates must equal 0 exactly, while the matching and far-edge tests
            // compare int truncations. For example, corner 1 at pixel X 999.6 passes when offsetY
            // is 1000.
            if (puntos.get(0).pixelX == 0 && puntos.get(0).pixelY == 0 &&
                    puntos.get(2).pixelY == 0 && puntos.get(3).pixelX == 0 &&
                    puntos.get(2).pixelX != 0 && puntos.get(3).pixelY != 0 &&
                    puntos.get(1).pixelX != 0 && puntos.get(1).pixelY != 0 &&
                    ((int) puntos.get(2).pixelX) == ((int) puntos.get(1).pixelX) &&
                    ((int) puntos.get(1).pixelY) == ((int) puntos.get(3).pixelY) &&
                    ((((int) puntos.get(1).pixelX == (int) map.offsetY - 1) ||
                            ((int) puntos.get(1).pixelX == (int) map.offsetY))) &&
                    ((((int) puntos.get(1).pixelY == (int) map.offsetX - 1)) ||
                            (int) puntos.get(1).pixelY == (int) map.offsetX)) {
                ok = true;
            }

        } catch (Exception e) {
            Log.e("oruxmaps-->", "error si coordinadas OK");
        }
        return ok;
    }

    /**
     * Estimates the projected coordinates of all four tile corners from two points with known
     * pixel and projected positions, treating the map as the pixel grid rotated and scaled
     * separately on each axis. It measures the rotation between the pixel line and the projected
     * line through the two points, rotates pixel coordinates by it, and derives the per-axis
     * scales m and n. It then extrapolates from the points to the corners. height serves as the
     * pixel X extent and width as the pixel Y extent.
     */
    public static Waypoint2[] buildCornerPair(Waypoint2[] ventanas, float height, float width) throws Exception {
        double cur_angle, alfa, beta, m, n;
        double xFirst, yFirst, xSecond, ySecond, xCorner, yCorner;

        // Ángulo de la recta entre los dos puntos en coordenadas proyectadas
        cur_angle = Math.atan((-ventanas[0].projY + ventanas[1].projY) /
                (ventanas[0].projX - ventanas[1].projX));

        // Giro entre la recta en píxeles y la recta proyectada
        cur_angle = Math.atan((ventanas[0].pixelY * 1.0 - ventanas[1].pixelY) /
                (ventanas[0].pixelX - ventanas[1].pixelX)) - cur_angle;

        // Rotating pixel (px, py) gives (px·alfa + py·beta, -px·beta + py·alfa); the pixel origin
        // stays at (0,0), so rotated positions are distances from corner 0.
        alfa = Math.cos(cur_angle);
        beta = Math.sin(cur_angle);

        // Coordenadas de píxel giradas de ambos puntos
        xSecond = ventanas[1].pixelX * alfa + ventanas[1].pixelY * beta;
        ySecond = -ventanas[1].pixelX * beta + ventanas[1].pixelY * alfa;
        xFirst = ventanas[0].pixelX * alfa + ventanas[0].pixelY * beta;
        yFirst = -ventanas[0].pixelX * beta + ventanas[0].pixelY * alfa;

        // Esquina opuesta del tile, girada
        float lastA = height - 1;
        // The far corner is at pixel (height - 1, width - 1), matching where the callers place
        // corner 1.
        float lastB = width - 1;
        xCorner = lastA * alfa + lastB * beta;
        yCorner = -lastA * beta + lastB * alfa;

        // Factor de escala
        m = (ventanas[0].projX - ventanas[1].projX) / (xFirst - xSecond);
        // m and n are projected units per rotated pixel on each axis. n flips the sign of the
        // projected Y difference, as the angle does, so a projected Y that falls as pixel Y rises
        // gives a positive n.
        n = (-ventanas[0].projY + ventanas[1].projY) / (yFirst - ySecond);

        // Calculamos los puntos extremos del tile en coordenadas proyectadas
        Waypoint2[] corners = Waypoint2.createArray(4);
        // corners[0] is reached from whichever point has the smaller rotated X, by stepping back
        // to rotated X 0. corners[1] is reached from the other point by stepping on to xCorner.
        // The Y branch below does the same with n and the opposite sign.
        if (xSecond < xFirst) {
            corners[0].projX = ventanas[1].projX - xSecond * m;
            corners[1].projX = ventanas[0].projX + (xCorner - xFirst) * m;
        } else {
            corners[0].projX = ventanas[0].projX - xFirst * m;
            corners[1].projX = ventanas[1].projX + (xCorner - xSecond) * m;
        }

        // Example: points at pixel (100,100) and (300,300) with projected (1000,5000) and
        // (1200,4800) give angle 0, alfa 1, beta 0 and m = n = 1. With height 1000 and width 500,
        // corner 0 gets (900, 5100) and corner 1 gets (1899, 4601).
        if (ySecond < yFirst) {
            corners[0].projY = ventanas[1].projY + ySecond * n;
            corners[1].projY = ventanas[0].projY - (yCorner - yFirst) * n;
        } else {
            corners[0].projY = ventanas[0].projY + yFirst * n;
            corners[1].projY = ventanas[1].projY - (yCorner - ySecond) * n;
        }

        // Corners 3 and 2 are offset from corners 0 and 1 along the rotated edges. When beta is 0,
        // corner 3 takes projX from corner 0 and projY from corner 1, and corner 2 the reverse;
        // the example above gives (900, 4601) and (1899, 5100).
        corners[3].projX = corners[0].projX + lastB * beta * m;
        corners[2].projY = corners[0].projY + lastA * beta * n;
        corners[3].projY = corners[1].projY - lastA * beta * n;
        corners[2].projX = corners[1].projX - lastB * beta * m;

        // Only the far-edge pixel values are set; corner 0's pixel values and the zero-edge ones
        // are left as createArray gives them.
        corners[1].pixelY = corners[3].pixelY = lastB;
        corners[2].pixelX = corners[1].pixelX = lastA;


        return corners;

    }

    /**
     * Returns the zone of the first point, in list order, whose projX is a number, or "0" if there
     * is none, as with an empty list.
     */
    public static String firstLabel(ArrayList<Waypoint2> extraPoints) {

        for (Waypoint2 w : extraPoints) {
            if (!Double.isNaN(w.projX))
                return w.zone;
        }
        return "0";
    }

    /**
     * Does the same search as firstLabel but returns that point's flag, or true when no point has
     * a projX.
     */
    public static boolean firstFlag(ArrayList<Waypoint2> extraPoints) {

        for (Waypoint2 w : extraPoints) {
            if (!Double.isNaN(w.projX))
                return w.flag;
        }
        return true;
    }


}
