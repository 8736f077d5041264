package me.zenrivio.stravaflow.api.model;

public class AuthResponse {

    /**
     * Filled in by deserialising the token response.
     */
    private String access_token;
    private StravaAthlete athlete;

    public String getAccessToken() {
        return access_token;
    }

    public StravaAthlete getAthlete() {
        return athlete;
    }
}
