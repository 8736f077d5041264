/*
 * This stub holds only some of the library's Activity fields, so Gson drops the other fields of
 * each JSON activity, and getters the library has, such as kudos or the athlete, are not here.
 */
package com.sweetzpot.stravazpot;

import java.util.Date;

/** One of the athlete's activities as Strava lists or gives it (fields in metres and seconds). */
public class Activity {
    long id;
    String name;
    String description;
    ActivityType type;
    Date startDate;
    Date startDateLocal;
    Float distance;
    Long movingTime;
    Long elapsedTime;
    Float totalElevationGain;
    Float elevHigh;
    Float elevLow;
    Float averageSpeed;
    Float maxSpeed;
    float averageHeartrate;
    float calories;
    double[] startLatlng;
    Map map;

    /** The route's encoded polyline. */
    public static class Map {
        String id;
        String summaryPolyline;
        String polyline;

        public String getSummaryPolyline() {
            return summaryPolyline;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ActivityType getType() {
        return type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getStartDateLocal() {
        return startDateLocal;
    }

    public Distance getDistance() {
        return distance == null ? null : new Distance(distance);
    }

    public Time getMovingTime() {
        return movingTime == null ? null : new Time(movingTime);
    }

    public Time getElapsedTime() {
        return elapsedTime == null ? null : new Time(elapsedTime);
    }

    public Distance getTotalElevationGain() {
        return totalElevationGain == null ? null : new Distance(totalElevationGain);
    }

    public Distance getHighestElevation() {
        return elevHigh == null ? null : new Distance(elevHigh);
    }

    public Distance getLowestElevation() {
        return elevLow == null ? null : new Distance(elevLow);
    }

    public Speed getAverageSpeed() {
        return averageSpeed == null ? null : new Speed(averageSpeed);
    }

    public Speed getMaxSpeed() {
        return maxSpeed == null ? null : new Speed(maxSpeed);
    }

    public float getAverageHeartRate() {
        return averageHeartrate;
    }

    public float getCalories() {
        return calories;
    }

    public Coordinates getStartCoordinates() {
        return startLatlng == null || startLatlng.length < 2 ? null : new Coordinates(startLatlng[0], startLatlng[1]);
    }

    public Map getMap() {
        return map;
    }
}
