package com.sweetzpot.stravazpot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

/** Builds the intent of the Strava login screen for the app's client id and wishes. */
public class StravaLogin {
    private final Context context;
    private int clientId;
    private String redirectUri;
    private ApprovalPrompt approvalPrompt = ApprovalPrompt.AUTO;
    private AccessScope accessScope = AccessScope.PUBLIC;

    private StravaLogin(Context context) {
        this.context = context;
    }

    public static StravaLogin withContext(Context context) {
        return new StravaLogin(context);
    }

    public StravaLogin withClientID(int clientId) {
        this.clientId = clientId;
        return this;
    }

    public StravaLogin withRedirectURI(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public StravaLogin withApprovalPrompt(ApprovalPrompt approvalPrompt) {
        this.approvalPrompt = approvalPrompt;
        return this;
    }

    public StravaLogin withAccessScope(AccessScope accessScope) {
        this.accessScope = accessScope;
        return this;
    }

    public Intent makeIntent() {
        Uri uri = Uri.parse(StravaConfig.ENDPOINT + "/oauth/authorize").buildUpon()
                .appendQueryParameter("client_id", String.valueOf(clientId))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("approval_prompt", approvalPrompt.toString())
                .appendQueryParameter("scope", accessScope.toString())
                .build();
        Intent intent = new Intent(context, StravaLoginActivity.class);
        intent.putExtra(StravaLoginActivity.EXTRA_LOGIN_URL, uri.toString());
        intent.putExtra(StravaLoginActivity.EXTRA_REDIRECT_URL, redirectUri);
        return intent;
    }
}
