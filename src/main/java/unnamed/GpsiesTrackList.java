package unnamed;

import java.util.ArrayList;
import java.util.Date;

/**
 * The tracks a search of the track site found.
 */
public class GpsiesTrackList {

    public final ArrayList<Track> items = new ArrayList<>();

    public static class Track {
        public String name;
        public double minAltitude;
        public double maxAltitude;
        public double totalAscent;
        public double totalDescent;
        public Date date;
        /** km */
        public double length;
        public boolean oneWay;
        public double latitude;
        public double longitude;
        /** where the track file is downloaded from */
        public String url;
    }
}
