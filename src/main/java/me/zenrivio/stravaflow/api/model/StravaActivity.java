/*
 * Holds one activity's id, name, type, distance and start date text as deserialised. The getters
 * return the fields unchanged, so each boxed field stays null until it is set.
 */
package me.zenrivio.stravaflow.api.model;

public class StravaActivity {

    /**
     * Filled in by deserialising the activity response.
     */
    private Integer id;
    private String name;
    private String type;
    private Float distance;
    private String start_date;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Float getDistance() {
        return distance;
    }

    public String getStartDate() {
        return start_date;
    }
}
