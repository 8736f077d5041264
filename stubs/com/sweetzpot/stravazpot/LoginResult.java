package com.sweetzpot.stravazpot;

/** The answer of the token exchange: the token and the athlete it belongs to. */
public class LoginResult {
    String accessToken;
    String tokenType;
    Athlete athlete;

    public Token getToken() {
        return accessToken == null ? null : new Token(accessToken);
    }

    public Athlete getAthlete() {
        return athlete;
    }
}
