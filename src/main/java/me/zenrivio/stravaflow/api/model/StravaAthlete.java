/*
 * Carries an athlete id as a String, exposed only through a getter.
 */
package me.zenrivio.stravaflow.api.model;

public class StravaAthlete {

    private String id;

    public String getId() {
        return id;
    }
}
