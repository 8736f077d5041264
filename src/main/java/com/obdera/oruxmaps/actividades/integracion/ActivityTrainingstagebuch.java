/*
 * Uploads a trip as GPX to one of two training-log services, chosen by the "velohero" intent
 * extra. onTripReady logs in with the credentials stored for that service. The VeloHeroClient's
 * replies come back as handler messages, and onHandleMessage parses them with the
 * XmlResponseParser. A session reply (type 5) keeps the token, writes the GPX file and uploads it;
 * a label reply (type 1) offers to open the workout's edit page in a browser; type 6 reports an
 * error. initViews has to create the client and parser before any reply arrives.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ScreenLabel;
import unnamed.ServerResponse;
import unnamed.SessionResponse;
import unnamed.GpxExporter;
import unnamed.VeloHeroClient;
import unnamed.XmlResponseParser;

public class ActivityTrainingstagebuch extends ActivityIntegrationMain {

    /**
     * Serves both services. It is built in initViews with the activity's handler, so its replies
     * come back through onHandleMessage.
     */
    public VeloHeroClient uploader;

    public XmlResponseParser parser;

    /**
     * Taken from the login reply. It is reused for the upload and as the sso parameter of the edit
     * link.
     */
    public String sessionToken;

    public boolean isVeloHero;

    public File gpxFile;

    @Override
    public void onCreate(Bundle savedInstanceState){
        if(savedInstanceState == null)savedInstanceState = new Bundle();
        savedInstanceState.putInt("mi_layout", 0);
        // Read before super.onCreate so it is already set for anything the base class runs during
        // creation, including loadPreferences and initViews.
        isVeloHero = getIntent().getBooleanExtra("velohero", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTripReady() {
        // Login comes first; its session reply triggers the GPX upload in onHandleMessage.
        uploader.login(user, password);
    }

    @Override
    public void loadPreferences(final SharedPreferences prefs){
        // Each service has its own preference keys, and both default to an empty string.
        if(isVeloHero){
            user=prefs.getString("velohero_user","");
            password=prefs.getString("velohero_pass","");
        } else {
            user=prefs.getString("trainingstagebuch_user","");
            password=prefs.getString("trainingstagebuch_pass","");
        }
        // A missing user name or password ends the activity before any request is sent.
        if (user.equals("") || password.equals("")) {
            showToastResIdAsync(R.string.no_user);
            showToastResIdAsync(R.string.no_user);
            finish();
        }
    }

    @Override
    public void cancelUpload(){
        uploader.cancelRequests();
    }

    @Override
    public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
        String result;
        ServerResponse serverresp=null;
        boolean error = false;
        // The raw reply is read from the "RESPONSE" key. A parse exception or a null result takes
        // the error path below.
        result = msg.getData().getString("RESPONSE");
        try {
            serverresp = parser.parseResponse(result);
        } catch (Exception e) {
            error = true;
        }

        // Any temp file from an earlier step is deleted as soon as the next reply arrives, so the
        // uploaded GPX file is removed when the upload reply comes in.
        if (gpxFile != null && gpxFile.exists()) gpxFile.delete();
        gpxFile=null;
        if (error || serverresp == null) {
            dismissDialogSafely();
            uploader.cancelRequests();
            showToastResIdAsync(R.string.error_conecting);
            releaseWakeLock();
            finish();
            return;
        }
        switch (serverresp.getType()) {
            // The session token is stored, the trip is written to a temp file and then uploaded.
            // The upload's reply comes back through this same method.
            case 5:
                SessionResponse sessionResponse = (SessionResponse) serverresp;
                sessionToken = sessionResponse.token;
                try {
                    gpxFile = File.createTempFile("omtempfile", "tmp.gpx");
                    // try-with-resources closes the stream before the upload reads the file.
                    try (FileOutputStream fos = new FileOutputStream(gpxFile)) {
                        GpxExporter.toGpx(trip,"UTF-8").writeTo(fos);
                    }
                } catch (Exception e) {
                    Log.e("oruxmaps-->", "error mandando gpx");
                    if (gpxFile != null && gpxFile.exists()) gpxFile.delete();
                    gpxFile = null;
                    dismissDialogSafely();
                    showToastResIdAsync(R.string.error_creando_trip);
                    releaseWakeLock();
                    finish();
                    return;
                }
                uploader.uploadFile(sessionToken, gpxFile);
                break;
            case 1:
                // The upload reply carries a label. A dialog asks whether to open the uploaded
                // workout for editing.
                final ScreenLabel screenlabel = (ScreenLabel) serverresp;
                dismissDialogSafely();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setPositiveButton(R.string.ok, (dialog, id) -> onOpenTrip(screenlabel, dialog, id))
                        .setNegativeButton(R.string.cancel, (dialog, id) -> onCancelTrip(dialog, id))
                        .setOnDismissListener((dialog) -> onDismissTrip(dialog))
                        .setMessage(R.string.edittrip).create().show();
                releaseWakeLock();
                break;
            // The service rejected the request, so the error is reported and the screen closes.
            case 6:
                dismissDialogSafely();
                showToastResIdAsync(R.string.error_creando_trip);
                finish();
                releaseWakeLock();
                break;
        }

    }

    private void onCancelTrip(DialogInterface dialog, int id) {
        finish();
    }

    private void onDismissTrip(DialogInterface dialog) {
        finish();
    }

    private void onOpenTrip(final ScreenLabel screenlabel, DialogInterface dialog, int which) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        // The edit link is the service's base path, plus the label text, plus the session token as
        // the sso query parameter.
        i.setData(Uri.parse((isVeloHero? "https://app.velohero.com/workouts/edit/":"https://trainingstagebuch.org/m/workouts/edit/")+screenlabel.text+"?sso="+sessionToken));
        startActivity(i);
        finish();

    }

    @Override
    public void initViews(){
        // A parser construction failure closes the screen, because every reply depends on the
        // parser.
        uploader = new VeloHeroClient(handler,isVeloHero);
        try {
            parser = new XmlResponseParser();
        } catch (Exception e) {
            finish();
        }
    }
}
