package com.sweetzpot.stravazpot;

import retrofit.RetrofitError;

/** Exchanges the code of the login screen for a token. */
public class AuthenticationAPI {

    /**
     * This stub ignores the config, while the library builds its HTTP client from it.
     */
    public AuthenticationAPI(AuthenticationConfig config) {
    }

    public TokenRequest getTokenForApp(AppCredentials credentials) {
        return new TokenRequest(credentials);
    }

    public static class TokenRequest {
        private final AppCredentials credentials;
        private String code;

        TokenRequest(AppCredentials credentials) {
            this.credentials = credentials;
        }

        public TokenRequest withCode(String code) {
            this.code = code;
            return this;
        }

        public LoginResult execute() {
            try {
                return StravaConfig.rest(null).token(credentials.clientId, credentials.clientSecret, code);
            } catch (RetrofitError e) {
                throw StravaConfig.failure(e);
            }
        }
    }
}
