package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * Reads a plain text list of coordinates into a one-segment track: one point a line, latitude
 * then longitude in decimal degrees and an optional elevation, separated by tabs, commas,
 * semicolons or spaces. Lines that hold no such pair (titles, headers, comments) are skipped; an
 * empty line starts a new segment.
 */
public class TxtReader {

    /** The track, or null when the stream cannot be read or holds no coordinates. */
    public Track parse(String path, InputStream is, boolean storedInAndroidData) {
        String name = path == null ? "" : new File(path).getName().replaceFirst("\\.[^.]*$", "");
        Track track = new Track(name, new Date());
        int points = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    track.ensureOpenSegment();
                    continue;
                }
                String[] f = line.split("[\\t,; ]+");
                if (f.length < 2) continue;
                try {
                    double lat = Double.parseDouble(f[0]);
                    double lon = Double.parseDouble(f[1]);
                    if (Math.abs(lat) > 90 || Math.abs(lon) > 180) continue;
                    float ele = 0;
                    if (f.length > 2) {
                        try {
                            ele = Float.parseFloat(f[2]);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    track.getLastSegment().appendPoint(new TrackPoint2(lon, lat, ele, 0L), true);
                    points++;
                } catch (NumberFormatException ignored) {
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (points == 0) return null;
        if (track.getSegments().size() > 1 && track.getLastSegment().size() == 0) track.removeLastSegment();
        return track;
    }
}
