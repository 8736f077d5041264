package unnamed;

import com.sweetzpot.stravazpot.authenticaton.rest.AuthenticationRest;

import retrofit2.Call;

/**
 * This class takes care of the process of obtaining an access token to authenticate to the Strava API.
 * It uses the stored credentials to make the call.
 */
public class StravaAuthenticator {
    public final LabeledValue2 credentials;
    public final AuthenticationRest authenticationRest;
    public final CallExecutor callExecutor;
    /**
     * Set this through setAuthorizationCode before fetchToken, otherwise null is sent.
     */
    public String authorizationCode;

    public StravaAuthenticator(LabeledValue2 credentials, AuthenticationRest authenticationRest, CallExecutor callExecutor) {
        this.credentials = credentials;
        this.authenticationRest = authenticationRest;
        this.callExecutor = callExecutor;
    }

    public TokenResponse fetchToken() {
        // Sends the credentials' code and label together with the authorization code.
        Call<TokenResponse> call = authenticationRest.token(credentials.getCode(), credentials.getLabel(), authorizationCode);
        return callExecutor.execute(call);
    }

    /**
     * Returns this so the call can be chained with fetchToken().
     */
    public StravaAuthenticator setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
        return this;
    }

}
