package unnamed;

import android.graphics.Bitmap;

import java.util.Date;

/**
 * A waypoint placed with its own icon: a KML placemark (icon URL, style id, anchor, folder) or a
 * waypoint that links to a file or URI.
 */
public class PlacedWaypoint extends Waypoint3 {

    /** Where the icon sits relative to the point: centred on it, or centred above it. */
    public enum Alignment {
        CENTRO, CENTRO_ABAJO
    }

    public String uri;
    public Alignment alignment = Alignment.CENTRO;
    public String folderPath;
    public int iconId;
    public Bitmap icon;
    public String iconUrl;

    public PlacedWaypoint(Track track, int x, int y, double lon, double lat, float altitude, Date time, int index, String name, String description) {
        super(track, x, y, lon, lat, altitude, time, index, name, description);
    }
}
