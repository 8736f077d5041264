/*
 * Uploads a recorded trip to Strava as a GPX activity, logging in through Strava's OAuth flow
 * first when no token is stored. onCreate loads any saved token before the base class is created.
 * When none is found, onTripReady or the login button calls startLogin; onActivityResult then
 * hands the returned code to exchangeToken, which fetches a token on a worker thread and stores
 * it. upload writes the trip to a temp GPX file on its own thread and sends it with the name,
 * description, privacy and type taken from the views. On success it records the returned activity
 * id on the trip. The privacy and type spinner choices are kept per settings profile.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import com.sweetzpot.stravazpot.AccessScope;
import com.sweetzpot.stravazpot.Token;
import unnamed.AccessTokenStore;
import com.sweetzpot.stravazpot.StravaConfig;
import com.sweetzpot.stravazpot.AuthenticationConfig;
import com.sweetzpot.stravazpot.AuthenticationAPI;
import com.sweetzpot.stravazpot.UploadAPI;
import com.sweetzpot.stravazpot.AppCredentials;
import com.sweetzpot.stravazpot.StravaLogin;
import unnamed.PreferenceProfiles;
import com.sweetzpot.stravazpot.ApprovalPrompt;
import com.sweetzpot.stravazpot.LoginResult;
import unnamed.GpxExporter;
import com.sweetzpot.stravazpot.DataType;
import com.sweetzpot.stravazpot.UploadStatus;
import com.sweetzpot.stravazpot.UploadActivityType;

public class ActivityStrava extends ActivityIntegrationMain {
    static{
        // The static block runs once when the class loads and lets AppCompat inflate vector
        // drawables that resources refer to, for every instance of this screen.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    public EditText Et_historia;
    public EditText Et_nombreGPX;
    public Spinner Sp_rank;
    public Spinner Sp_tipoGPX;

    /**
     * A null value means nobody is logged in yet. It is filled from AccessTokenStore in onCreate
     * or by exchangeToken, and both upload and onTripReady branch on it.
     */
    public Token stravaClient;

    /**
     * Shared between the steps of the upload thread. It is deleted and set back to null both after
     * a write failure and after the upload attempt.
     */
    public File gpxFile;

    @Override
    public void upload(){
        // Without a token the login flow starts instead. exchangeToken only stores the token it
        // gets and does not call upload, so the upload has to be started again after login.
        if(stravaClient == null){
            startLogin();
        } else {
            // The spinner choices are saved before any work starts, so the next visit restores
            // them even if the upload fails.
            savePreferences();
            showProgressDialog(getString(R.string.conectando_), null, false);
            new Thread(){
                public void run(){
                    // Keeps the CPU awake while the file is written and sent. Both the
                    // write-failure branch and the end of the upload release it.
                    acquireWakeLock();
                    FileOutputStream fos=null;
                    try{
                        // createTempFile gives a unique name with this prefix and suffix in the
                        // default temp directory, so concurrent uploads do not overwrite each
                        // other's file.
                        gpxFile = File.createTempFile("omtempfile", ".gpx");
                        fos=new FileOutputStream(gpxFile);
                        GpxExporter.toGpx(trip,"UTF-8").writeTo(fos);
                        fos.flush();
                    } catch(Exception e){
                        // If writing fails, the partial file is removed and the activity closes
                        // without contacting Strava.
                        if(gpxFile!=null && gpxFile.exists())gpxFile.delete();
                        gpxFile = null;
                        releaseWakeLock();
                        showToastResIdAsync(R.string.error_subiendo_trip);
                        dismissDialogSafely();
                        finish();
                        return;
                    }
                    finally{
                        // The finally block also runs on the early return from the catch. A
                        // failure while closing is ignored because the data was already flushed,
                        // or the failure has already been handled.
                        if(fos!=null)try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }

                    // The spinner label is matched against the toString of each enum value.
                    // WORKOUT stays in place when no label matches.
                    UploadActivityType actType = UploadActivityType.WORKOUT;
                    String actString = Sp_tipoGPX.getSelectedItem().toString();
                    for(UploadActivityType a:UploadActivityType.values()) if (actString.equals(a.toString())) {actType=a; break;}

                    final Token client = stravaClient;
                            UploadStatus upload = null;
                            UploadAPI uploader = new UploadAPI(StravaConfig.withToken(client).build());
                            try {

                                // Spinner position 0 marks the activity as private, and any other
                                // position makes it public. Every upload carries the same fixed
                                // external id.
                                upload = uploader.uploadFile(gpxFile)
                                        .withDataType(DataType.GPX)
                                        .withActivityType(actType)
                                        .withName(Et_nombreGPX.getText().toString())
                                        .withDescription(Et_historia.getText().toString())
                                        .isPrivate(Sp_rank.getSelectedItemPosition() == 0)
                                        .hasTrainer(false)
                                        .isCommute(false)
                                        .withExternalID("orux_track")
                                        .execute();
                            } catch (Exception e){
                                // On failure, upload stays null, so the result block below is
                                // skipped and only this toast is shown before the activity
                                // finishes.
                                showToastTextAsync(getString(R.string.error_subiendo_trip));
                            }
                    // The temp file is removed whatever the outcome, once the request has
                    // returned.
                    if(gpxFile!=null && gpxFile.exists())gpxFile.delete();
                    gpxFile = null;
                    releaseWakeLock();

                    if(upload != null) {
                        // A positive activity id means success. The id is stored as the trip's
                        // remote id (stravaActivityId, which the Strava sync reads) and persisted; otherwise
                        // the server's error text, or "", is shown.
                        if (upload.getActivityId() > 0) {
                            String ret = upload.getStatus();
                            if (ret == null) ret = "";
                            showToastTextAsync(getString(R.string.trip_cargado_ok)+" "+ ret);
                            trip.stravaActivityId = upload.getActivityId();
                            trip.saveRecordAsync();

                        }
                        else {
                            String ret = upload.getError();
                            if (ret == null) ret = "";
                            showToastTextAsync(getString(R.string.error_subiendo_trip)+" "+ ret);
                        }
                    }
                    // Every outcome of the upload thread ends here, closing the dialog and the
                    // screen.
                    dismissDialogSafely();
                    finish();
                }
            }.start();
        }
    }

    /**
     * Trades the OAuth code for an access token off the UI thread. Any exception is swallowed,
     * which leaves tokenResponse null and leads to the error branch.
     */
    public final void exchangeToken(final String code){
        showProgressDialog(getString(R.string.conectando_),null,false);
        new Thread(){
            public void run(){
                AuthenticationConfig client=AuthenticationConfig.create().build();
                AuthenticationAPI executor = new AuthenticationAPI(client);
                LoginResult tokenResponse = null;
                try{
                    tokenResponse = executor.getTokenForApp(AppCredentials.with(0, "YOUR_STRAVA_CLIENT_SECRET"))
                            .withCode(code)
                            .execute();
                } catch(Exception e){}

                dismissDialogSafely();
                // stravaClient is only overwritten when a response arrived, so a failed exchange
                // falls through to the null check below.
                if(tokenResponse != null) stravaClient = tokenResponse.getToken();
                if(stravaClient == null){
                    showToastResIdAsync(R.string.error_auth_strava);
                    // finish is posted to the UI thread and guarded by isFinishing, so it is
                    // skipped if the screen is already closing.
                    runOnUiThread(()->{
                        if(!isFinishing()) finish();
                    });
                } else {
                    // The token is persisted as its toString form, which onCreate later reads back
                    // through AccessTokenStore.getAccessToken.
                    AccessTokenStore.saveAccessToken(ActivityStrava.this, stravaClient.toString());
                }
            }
        }.start();
    }

    /**
     * Builds the Strava login intent with AUTO approval and the VIEW_PRIVATE_WRITE scope, which
     * the upload relies on. Request code 1001 has to match the check in onActivityResult.
     */
    public final void startLogin(){
        Intent loginIntent = StravaLogin.withContext(this)
                .withClientID(0)
                .withRedirectURI("http://localhost")
                .withApprovalPrompt(ApprovalPrompt.AUTO)
                .withAccessScope(AccessScope.VIEW_PRIVATE_WRITE)
                .makeIntent();
        startActivityForResult(loginIntent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellation, a different request code or missing result data all close the activity.
        if(requestCode == 1001 && resultCode == RESULT_OK && data != null){
            // The authorization code arrives under this extra key. If it is missing, the screen
            // reports an auth error and closes.
            String code = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
            if(code != null){
                exchangeToken(code);
            } else {
                showToastResIdAsync(R.string.error_auth_strava);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Reads the saved type-spinner index from the current profile's preferences, and returns 0
     * when nothing has been saved. initViews uses it as the initial selection.
     */
    public final int getSavedType(){
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        return prefs.getInt("stv_tippos", 0);
    }

    public final int getSavedPrivacy(){
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        return prefs.getInt("stv_pripub", 0);
    }

    /**
     * Writes both spinner positions under the keys the getters read. apply updates memory at once
     * and writes to disk asynchronously.
     */
    public final void savePreferences(){
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("stv_pripub", Sp_rank.getSelectedItemPosition());
        editor.putInt("stv_tippos", Sp_tipoGPX.getSelectedItemPosition());
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The base class receives the layout id through the bundle under "mi_layout". A fresh
        // bundle is created on first launch so the put does not hit null.
        if(savedInstanceState == null)savedInstanceState = new Bundle();
        savedInstanceState.putInt("mi_layout", R.layout.main_strava);
        // The token is loaded before super.onCreate so it is already set for anything the base
        // class runs during creation.
        stravaClient = AccessTokenStore.getAccessToken(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTripReady(){
        dismissDialogSafely();
        releaseWakeLock();
        if(stravaClient == null){
            startLogin();
        }
    }

    @Override
    public void initViews(){
        // Optional "title" and "descr" extras prefill the name and description. When an extra is
        // absent, that field keeps its layout text.
        String title = getIntent().getStringExtra("title");
        String descr = getIntent().getStringExtra("descr");
        Et_historia = (EditText)findViewById(R.id.Et_historia);
        if(descr != null)Et_historia.setText(descr);
        Et_nombreGPX = (EditText)findViewById(R.id.Et_nombreGPX);
        if(title != null)Et_nombreGPX.setText(title);
        ((TextView)findViewById(R.id.mapa_world_view)).setText("STRAVA");
        Sp_rank = (Spinner)findViewById(R.id.Sp_privadoPublico);
        // Restores the saved positions. A stored index has to be within the spinner's item count.
        Sp_rank.setSelection(getSavedPrivacy());
        Sp_tipoGPX = (Spinner)findViewById(R.id.Sp_tipoGPX);
        Sp_tipoGPX.setSelection(getSavedType());
        ((StravaLoginButton)findViewById(R.id.login_button)).setOnClickListener((v)->{onLoginClick(v);});

    }

    private void onLoginClick(View v){
        startLogin();
    }
}
