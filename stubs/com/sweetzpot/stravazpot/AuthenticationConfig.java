package com.sweetzpot.stravazpot;

/** Settings of the token exchange (the library's defaults). */
public class AuthenticationConfig {

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        public AuthenticationConfig build() {
            return new AuthenticationConfig();
        }
    }
}
