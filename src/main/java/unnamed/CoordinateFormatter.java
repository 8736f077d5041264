package unnamed;

import android.location.Location;

import com.google.openlocationcode.OpenLocationCode;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Formats and parses coordinates. The static scratch arrays are shared, so every method that uses
 * them is synchronized on the class.
 */
public class CoordinateFormatter {
    public static final double[] tmpOut = new double[2];
    public static final double[] tmpIn = new double[2];
    /**
     * May be replaced by the arrays returned from toUtm or SwissGridConverter, so its length is
     * not fixed at two.
     */
    public static double[] utmResult = new double[2];
    public static double[] utmBuffer = new double[2];

    // ── Main format dispatcher ────────────────────────────────────────────

    public static synchronized String[] formatLocation(Location fix, int format,
                                                       Datum sourceDatum, Projection2 activeProjection) {
        // Returns {latitude, longitude, third field}, where the third field depends on format. An
        // unknown format returns null. tmpIn keeps the raw fix and tmpOut holds the toWgs84
        // result.
        tmpIn[0] = fix.getLatitude();
        tmpIn[1] = fix.getLongitude();
        sourceDatum.toWgs84(tmpIn, tmpOut);  // tmpOut[0]=latDeg, tmpOut[1]=lonDeg

        String latStr = formatLatitude(tmpOut[0], Aplicacion.instance.settings.coordinatePrecision);
        String lonStr = formatLongitude(tmpOut[1], Aplicacion.instance.settings.coordinatePrecision);

        String[] result = null;
        switch (format) {
            case 0:
            case 1:
            case 2:
                result = new String[]{latStr, lonStr, latStr + " " + lonStr};
                break;

            case 3: {
                if (activeProjection != null) {
                    GridDefinition grid = activeProjection.getProjectionData();
                    if (grid != null) {
                        // CrsTransformer grids start from the raw fix through inverseSwapped.
                        // Other grids project the converted values.
                        if (grid instanceof CrsTransformer) {
                            ((CrsTransformer) grid).inverseSwapped(tmpIn[0], tmpIn[1], utmResult);
                            grid.project(utmResult[0], utmResult[1], utmResult);
                        } else {
                            grid.project(tmpOut[0], tmpOut[1], utmResult);
                        }
                    } else {
                        activeProjection.coordsToMeters(tmpOut[0], tmpOut[1], utmResult);
                    }
                } else {
                    // With no projection, the third field is the longitude and latitude truncated
                    // to integers, separated by '|'.
                    utmResult[1] = tmpOut[0];
                    utmResult[0] = tmpOut[1];
                }
                result = new String[]{latStr, lonStr, (int) utmResult[0] + "|" + (int) utmResult[1]};
                break;
            }

            case 4:
                // toUtm returns {zone, easting, northing}. The hemisphere letter comes from the
                // raw latitude.
                utmResult = toUtm(tmpOut[0], tmpOut[1]);
                String utmStr = String.valueOf((int) utmResult[0]) + GeoPosition.hemisphereLetter(tmpIn[0])
                        + " " + (int) utmResult[1] + " " + (int) utmResult[2];
                result = new String[]{latStr, lonStr, utmStr};
                break;

            case 5: {
                // Unlike case 4, this uses the raw fix coordinates.
                utmResult = toUtm(tmpIn[0], tmpIn[1]);
                String usngStr = GridRefFormatter.formatGridReference((int) utmResult[0], GeoPosition.hemisphereLetter(tmpIn[0]),
                        tmpIn[0], utmResult[1], utmResult[2], 0);
                result = new String[]{latStr, lonStr, usngStr};
                break;
            }

            case 6:
                result = new String[]{latStr, lonStr, OpenLocationCode.encode(tmpIn[0], tmpIn[1])};
                break;

            case 7:
                String ch1903Str;
                try {
                    // A failed conversion leaves the third field empty.
                    utmResult = SwissGridConverter.convert(tmpIn[0], tmpIn[1], utmResult);
                    ch1903Str = String.valueOf((int) utmResult[0]) + " " + String.valueOf((int) utmResult[1]);
                } catch (Exception ex) {
                    ch1903Str = "";
                }
                result = new String[]{latStr, lonStr, ch1903Str};
                break;

            case 8: {
                GridDefinition renderer = MapSource.getRenderer();
                // This follows the map renderer, not activeProjection. Only non-identity,
                // non-CrsTransformer renderers convert through the map's default datum, which
                // overwrites tmpOut after latStr and lonStr are already built.
                if (renderer.isIdentity()) {
                    renderer.project(tmpIn[0], tmpIn[1], utmResult);
                } else if (renderer instanceof CrsTransformer) {
                    ((CrsTransformer) renderer).inverseSwapped(tmpIn[0], tmpIn[1], utmResult);
                    renderer.project(utmResult[0], utmResult[1], utmResult);
                } else {
                    MapSource.getDefaultSettings().toWgs84(tmpIn, tmpOut);
                    renderer.project(tmpOut[0], tmpOut[1], utmResult);
                }
                String mapsStr = (int) utmResult[0] + " | " + (int) utmResult[1];
                result = new String[]{latStr, lonStr, mapsStr};
                break;
            }

            case 9: {
                String utmkStr = "";
                try {
                    utmkStr = UtmkConverter.convert(tmpIn[0], tmpIn[1]);
                } catch (Exception ex) {
                    // ignore
                }
                result = new String[]{latStr, lonStr, utmkStr};
                break;
            }
        }
        return result;
    }

    // ── Coordinate formatters ─────────────────────────────────────────────

    /**
     * Formats a latitude with high precision.
     *
     * @param latitude latitude
     * @param decimals 0 for degrees, 1 for degrees and minutes, 2 for degrees, minutes and seconds
     * @return string, or null for any other mode
     */
    public synchronized static String formatLatitudeFine(double latitude, int decimals) {
        // Hemisphere goes into the letter and the value becomes positive, so -0.5 prints as 0.5 S.
        char dir;
        if (latitude < 0) {
            latitude = -latitude; dir = 'S';
        } else dir = 'N';

        switch (decimals) {
            // Uses the default locale, so the decimal separator may be a comma; parseCoordinate
            // accepts both.
            case 0: return String.format(Locale.getDefault(), "%02.8f\u00B0%c", latitude, dir);
            case 1:
                int degreesOnly = (int) latitude;
                double minutes = (latitude - degreesOnly) * 60d;
                return String.format(Locale.getDefault(), "%d\u00B0%02.5f'%c", degreesOnly, minutes, dir);
            case 2:
                int degrees = (int) latitude;
                minutes = (latitude - degrees) * 60;
                int minutesFull = (int) minutes;
                double seconds = Math.round((minutes - minutesFull) * 60000) / 1000d;
                if (seconds >= 60) { seconds -= 60; minutesFull++; }
                if (minutesFull >= 60) { minutesFull -= 60; degrees++; }
                return String.format(Locale.getDefault(), "%d\u00B0%d'%02.3f\"%c", degrees, minutesFull, seconds, dir);
        }
        return null;
    }

    /**
     * Formats a latitude.
     *
     * @param latitude latitude
     * @param decimals 0 for degrees, 1 for degrees and minutes, any other value for degrees, minutes and seconds
     * @return string
     */
    public synchronized static String formatLatitude(double latitude, int decimals) {
        char dir;
        if (latitude < 0) {
            latitude = -latitude; dir = 'S';
        } else dir = 'N';

        switch (decimals) {
            // Worked example for the default branch: 40.5125 gives 30.75 minutes, so the output is
            // 40°30'45.0"N.
            case 0: return String.format(Locale.getDefault(), "%02.5f\u00B0%c", latitude, dir);
            case 1:
                int degreesOnly = (int) latitude;
                double minutes = (latitude - degreesOnly) * 60d;
                return String.format(Locale.getDefault(), "%d\u00B0%02.3f'%c", degreesOnly, minutes, dir);
            default:
                int degrees = (int) latitude;
                minutes = (latitude - degrees) * 60;
                int minutesFull = (int) minutes;
                double seconds = Math.round((minutes - minutesFull) * 600) / 10d;
                if (seconds >= 60) { seconds -= 60; minutesFull++; }
                if (minutesFull >= 60) { minutesFull -= 60; degrees++; }
                return String.format(Locale.getDefault(), "%d\u00B0%d'%02.1f\"%c", degrees, minutesFull, seconds, dir);
        }
    }

    /**
     * Formats a longitude with high precision.
     *
     * @param longitude longitude
     * @param decimals 0 for degrees, 1 for degrees and minutes, 2 for degrees, minutes and seconds
     * @return string, or null for any other mode
     */
    public synchronized static String formatLongitudeFine(double longitude, int decimals) {
        char dir;
        if (longitude < 0) {
            longitude = -longitude; dir = 'W';
        } else dir = 'E';

        switch (decimals) {
            case 0: return String.format(Locale.getDefault(), "%02.8f\u00B0%c", longitude, dir);
            case 1:
                int degreesOnly = (int) longitude;
                double minutes = (longitude - degreesOnly) * 60d;
                return String.format(Locale.getDefault(), "%d\u00B0%02.5f'%c", degreesOnly, minutes, dir);
            case 2:
                int degrees = (int) longitude;
                minutes = (longitude - degrees) * 60;
                int minutesFull = (int) minutes;
                double seconds = Math.round((minutes - minutesFull) * 60000) / 1000d;
                if (seconds >= 60) { seconds -= 60; minutesFull++; }
                if (minutesFull >= 60) { minutesFull -= 60; degrees++; }
                return String.format(Locale.getDefault(), "%d\u00B0%d'%02.3f\"%c", degrees, minutesFull, seconds, dir);
        }
        return null;
    }

    /**
     * Formats a longitude.
     *
     * @param longitude longitude
     * @param decimals 0 for degrees, 1 for degrees and minutes, any other value for degrees, minutes and seconds
     * @return string
     */
    public synchronized static String formatLongitude(double longitude, int decimals) {
        char dir;
        if (longitude < 0) {
            longitude = -longitude; dir = 'W';
        } else dir = 'E';

        switch (decimals) {
            case 0: return String.format(Locale.getDefault(), "%02.5f\u00B0%c", longitude, dir);
            case 1:
                int degreesOnly = (int) longitude;
                double minutes = (longitude - degreesOnly) * 60d;
                return String.format(Locale.getDefault(), "%d\u00B0%02.3f'%c", degreesOnly, minutes, dir);
            default:
                int degrees = (int) longitude;
                minutes = (longitude - degrees) * 60;
                int minutesFull = (int) minutes;
                double seconds = Math.round((minutes - minutesFull) * 600) / 10d;
                if (seconds >= 60) { seconds -= 60; minutesFull++; }
                if (minutesFull >= 60) { minutesFull -= 60; degrees++; }
                return String.format(Locale.getDefault(), "%d\u00B0%d'%02.1f\"%c", degrees, minutesFull, seconds, dir);
        }
    }

    /**
     * Projects a position into the given zone and hemisphere.
     *
     * @param zone zona
     * @param latitud latitud
     * @param longitud longitud
     * @param north north
     * @return the two grid coordinates
     */
    public static synchronized double[] projectCoordinates(int zone, double latitud, double longitud, boolean north) {
        // The shared position is reconfigured only when the zone or hemisphere differs, and the
        // new setting stays for later callers.
        double[] utm = new double[]{0, 0};
        GeoPosition position = MapSource.getPosition();
        if (position.getZone() != zone || position.isNorth() != north)
            position.setZone(north, zone);
        position.project(latitud, longitud, utm);
        return utm;
    }

    /**
     * Parses a coordinate given in degrees, degrees and minutes, or degrees, minutes and seconds.
     * Degree, minute and second marks are ignored, commas are read as decimal points, and a
     * leading sign or a trailing N/S/E/W letter sets the hemisphere.
     *
     * @param text coordenada en crudo
     * @return coordenada en &ordm;
     * @throws Exception si las coordenadas no tienen un formato correcto
     */
    public static double parseCoordinate(String text) throws Exception {
        // Worked example: 40°30'45"N becomes "40 30 45 N" and parses to 40 + 30/60 + 45/3600 =
        // 40.5125.
        text = text.toUpperCase().trim();
        text = text.replace('\u00b0', ' ');
        text = text.replace('\'', ' ');
        text = text.replace('"', ' ');
        text = text.replace(',', '.');
        double result = 0d;
        boolean negative = false;
        int len = text.length();
        if (len < 1) throw new Exception();

        if (text.startsWith("-")) {
            negative = true;
            text = text.substring(1, len).trim();
        } else if (text.startsWith("+")) {
            text = text.substring(1, len).trim();
        }

        int lastPos = text.length() - 1;
        char direction = text.charAt(lastPos);
        if (Character.isLetter(direction)) {
            // los caracteres "E", "N", "S", "W" indican la hemisfero
            switch (direction) {
                // A leading minus combined with S or W still gives a negative value, not a
                // positive one.
                case 'S', 'W' -> negative = true;
                case 'N', 'E' -> {
                }
                // Any other trailing letter is rejected.
                default -> throw new Exception();
            }
            text = text.substring(0, lastPos).trim();
        }

        String[] parts = text.split("[ ]+");
        if (parts.length == 0 || parts.length > 3) throw new Exception();
        int divisor = 1;
        for (int part = 0; part < parts.length; part++) {
            // Successive parts are divided by 1, 60 and 3600, and any part may carry decimals.
            result += Double.parseDouble(parts[part].trim()) / divisor;
            divisor *= 60;
        }
        return negative ? -result : result;
    }

    /**
     * Formats a position as NMEA latitude and longitude fields.
     *
     * @param latitude latitude
     * @param longitude longitude
     * @return string
     */
    public static String formatNmea(double latitude, double longitude) {
        // Worked example: latitude -40.5125 gives -40 degrees and -30.75 minutes. The absolute
        // value prints as 4030.75000,S. Locale.ENGLISH keeps the decimal point regardless of
        // device locale.
        int lonDegrees = (int) longitude;
        double lonMinutes = 60d * (longitude - lonDegrees);
        int latDegrees = (int) latitude;
        double latMinutes = 60d * (latitude - latDegrees);
        return String.format(Locale.ENGLISH, "%010.5f,%s,%011.5f,%s",
                Math.abs((100 * latDegrees) + latMinutes), latitude >= 0 ? "N" : "S",
                Math.abs((100 * lonDegrees) + lonMinutes), longitude >= 0 ? "E" : "W");
    }

    /**
     * Converts a position to UTM, using the configured zone or the one of the longitude.
     *
     * @param latitude latitude
     * @param longitude longitude
     * @return the zone followed by the two grid coordinates
     */
    public static synchronized double[] toUtm(double latitude, double longitude) {
        // A defaultZone of zero or less means the zone is derived from the longitude. A latitude
        // of exactly 0 counts as north.
        int zone = Aplicacion.instance.settings.forceUtm;
        if (zone <= 0) zone = MathUtils2.zoneForLongitude(longitude);
        GeoPosition position = MapSource.getPosition();
        if (position.getZone() != zone || position.isNorth() != (latitude >= 0))
            position.setZone((latitude >= 0), zone);
        position.project(latitude, longitude, utmBuffer);
        // Returns a new array, so callers may keep it. utmBuffer is overwritten on the next call.
        return new double[]{zone, utmBuffer[0], utmBuffer[1]};
    }

    /**
     * Latitude and longitude, in the map datum, of a UTM position; the shared position is set to
     * its zone and hemisphere.
     */
    public static synchronized double[] fromUtm(int zone, double easting, double northing, boolean north) {
        GeoPosition position = MapSource.getPosition();
        if (position.getZone() != zone || position.isNorth() != north)
            position.setZone(north, zone);
        return position.unproject(easting, northing, new double[2]);
    }

    /**
     * Limits a latitude to the range -90..90.
     *
     * @param latitude latitude
     * @return a double.
     */
    public static double clampLatitude(double latitude) {
        // NaN fails both comparisons and is returned unchanged.
        if (latitude > 90) return 90;
        else if (latitude < -90) return -90;
        else return latitude;
    }

    /**
     * Brings a longitude into the range -180..180.
     *
     * @param longitude longitude
     * @return a double.
     */
    public static double normalizeLongitude(double longitude) {
        while (longitude > 180) longitude -= 360;
        while (longitude < -180) longitude += 360;
        // Worked examples: 190 gives -170, 540 gives 180, and -180 stays as it is.
        return longitude;
    }
}
