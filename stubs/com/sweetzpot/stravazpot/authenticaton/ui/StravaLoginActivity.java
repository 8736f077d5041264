package com.sweetzpot.stravazpot.authenticaton.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The Strava login screen (the library shows Strava's page in a WebView): the athlete's e-mail and
 * password are sent to the authorize URL; the code in the redirect to the app's redirect URI is
 * the result under RESULT_CODE.
 */
public class StravaLoginActivity extends Activity {
    public static final String EXTRA_LOGIN_URL = "StravaLoginActivity.EXTRA_LOGIN_URL";
    public static final String EXTRA_REDIRECT_URL = "StravaLoginActivity.EXTRA_REDIRECT_URL";
    public static final String RESULT_CODE = "StravaLoginActivity.RESULT_CODE";

    public EditText email;
    public EditText password;
    public TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        email = new EditText(this);
        email.setHint("E-mail");
        password = new EditText(this);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button login = new Button(this);
        login.setText("Log in");
        message = new TextView(this);
        layout.addView(email);
        layout.addView(password);
        layout.addView(login);
        layout.addView(message);
        setContentView(layout);
        login.setOnClickListener(v -> authorize(email.getText().toString(), password.getText().toString()));
    }

    private void authorize(final String user, final String pass) {
        final String url = getIntent().getStringExtra(EXTRA_LOGIN_URL);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String code = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(("email=" + URLEncoder.encode(user, "UTF-8") + "&password="
                            + URLEncoder.encode(pass, "UTF-8")).getBytes("UTF-8"));
                }
                String location = c.getHeaderField("Location");
                // Any 3xx answer with a Location header yields its code parameter, and
                // EXTRA_REDIRECT_URL is never read in this stub, unlike the library, which takes
                // the code only from a redirect to that URL.
                if (c.getResponseCode() / 100 == 3 && location != null) {
                    code = Uri.parse(location).getQueryParameter("code");
                }
                c.disconnect();
            } catch (Exception ignore) {
                // shown as a failed login
            }
            final String result = code;
            main.post(() -> {
                if (result == null) {
                    message.setText("Login failed");
                } else {
                    setResult(RESULT_OK, new Intent().putExtra(RESULT_CODE, result));
                    finish();
                }
            });
        }).start();
    }
}
