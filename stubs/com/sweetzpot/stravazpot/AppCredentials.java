package com.sweetzpot.stravazpot;

/** The app's client id and secret. */
public class AppCredentials {
    final int clientId;
    final String clientSecret;

    private AppCredentials(int clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials with(int clientId, String clientSecret) {
        return new AppCredentials(clientId, clientSecret);
    }
}
