/*
 * Holds the trip service's answer: a numeric type and a list of Trip entries, each with name,
 * author, rating, date, place, coordinates, length and duration.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Date;

/**
 * The trip service's list of trips (a search or the user's own trips).
 */
public class TripListResponse implements Counter {
    public int type;
    public final ArrayList<Trip> trips = new ArrayList<>();

    @Override
    public int getCount() {
        return type;
    }

    /**
     * Trip is an inner class, so each instance must be created from an existing TripListResponse.
     */
    public class Trip {
        public int id;
        public String name;
        public String user;
        public String rating;
        public Date date;
        public int activityId;
        public String description;
        public String tips;
        public String location;
        public double latitude;
        public double longitude;
        public double length;
        public long duration;
    }
}
