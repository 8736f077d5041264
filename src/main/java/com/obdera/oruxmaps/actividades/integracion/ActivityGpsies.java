/*
 * Collects a title, a description, a privacy choice and one or more activity types for the current
 * trip, then uploads the trip to GPSies through ServidorGpsies. initViews reads defaults from the
 * profile preferences and wires up the form. upload checks the form, then on a background thread
 * exports the trip to a temporary GPX file and passes it to mandaGPX. Any message that reaches
 * onHandleMessage ends the upload: it deletes the temp file, releases the wake lock and closes the
 * activity. The type picker is dialog id 1, and its OK button rebuilds selectedTracks.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import unnamed.GpxExporter;
import unnamed.PreferenceProfiles;

public class ActivityGpsies extends ActivityIntegrationMain {
    private EditText nameField;
    private EditText historyField;
    private Spinner privacySpinner;
    private String defaultType;
    private String [] trackValues;
    private String [] trackLabels;
    private TextView typeLabel;
    /**
     * Activity type values sent with the upload. It is null when the stored default matches no
     * entry and empty when the picker is confirmed with nothing checked; upload refuses in both
     * cases.
     */
    private String [] selectedTracks;
    private ServidorGpsies gpsiesApi;

    /**
     * Temporary GPX export written by the upload thread. It is deleted when a reply message
     * arrives, when the export fails, or when the activity is already finishing.
     */
    private File gpxFile=null;

    private void onTrackTypeClick(View v)
    {
        // Opens the multi-choice type dialog that onCreateDialog builds for id 1.
        showDialog(1);
    }

    @Override
    public void initViews() {
        TextView tv = (TextView) findViewById(R.id.mapa_world_view);
        tv.setText(getString(R.string.pref_gpsies_selec));

        trackValues = getResources().getStringArray(R.array.entries_list_gpsies_tracks);
        trackLabels = getResources().getStringArray(R.array.entries_list_gpsies_tracks_val);

        findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);

        // Index 0 holds the privacy setting and index 1 the default activity type; getTrackOptions
        // supplies the defaults for both.
        String [] prefValues=getTrackOptions();
        String privacy=prefValues[0];
        defaultType =prefValues[1];

        privacySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
        // The spinner keeps its initial position unless the stored value is exactly "public".
        if (privacy.equals("public"))
            privacySpinner.setSelection(1);

        // ocultar tipo de track
        findViewById(R.id.Sp_tipoGPX).setVisibility(View.GONE);

        typeLabel = (TextView) findViewById(R.id.Tv_03b);
        typeLabel.setVisibility(View.VISIBLE);

        // Seeds the label and a one-element selection from the first entry that equals the default
        // type, so the form can be uploaded without opening the picker.
        for (int i = 0; i < trackValues.length; i++) {
            if (defaultType.equals(trackValues[i])){
                typeLabel.setText(trackLabels[i]);
                selectedTracks=new String [1];
                selectedTracks[0]=trackValues[i];
                break;
            }
        }

        Button bt = (Button) findViewById(R.id.Bt_tipo);
        bt.setVisibility(View.VISIBLE);
        bt.setOnClickListener(this::onTrackTypeClick);


        nameField = (EditText) findViewById(R.id.Et_nombreGPX);
        historyField = (EditText) findViewById(R.id.Et_historia);
        findViewById(R.id.Et_tags).setVisibility(View.GONE);
        findViewById(R.id.Tv_03).setVisibility(View.GONE);
        // Built with the handler inherited from ActivityIntegrationMain. cancelUpload and
        // onConnectCancelled later stop this same instance through cancelaTodo.
        gpsiesApi=new ServidorGpsies(handler);
    }

    @Override
    public void onTripReady() {
        // Closes the progress dialog and wake lock, then fills the form from the trip's name and
        // description.
        dismissDialogSafely();
        releaseWakeLock();

        nameField.setText(trip.name);
        historyField.setText(trip.description);
    }

    @Override
    public void upload()
    {
        // Both checks run on the UI thread before any dialog or thread starts, so a rejected form
        // leaves nothing to clean up.
        if (nameField.getText().toString().equals("")) {
            showToastResIdAsync(R.string.error_falta_titulo);
            return;
        }

        if  ((selectedTracks==null) || (selectedTracks.length==0)) {
            showToastResIdAsync(R.string.error_falta_tipos);
            return;
        }
        final ActivityGpsies gpsies = this;
        showProgressDialog(getString(R.string.conectandoGP), this::onConnectCancelled, false);
        new Thread() {
            @Override
            public void run()
            {
                acquireWakeLock();
                try
                {
                    // The trip is written as UTF-8 GPX. The try-with-resources block closes the
                    // stream before mandaGPX receives the file.
                    gpsies.gpxFile = File.createTempFile("omtempfile", "tmp");
                    try (FileOutputStream fos=new FileOutputStream(gpxFile)) {
                        GpxExporter.toGpx(trip,"UTF-8").writeTo(fos);
                    }
                }
                catch (Exception e)
                {
                    Log.e("oruxmaps-->", "error mandando gpx");
                    // A failed export can leave a partial file. It is removed and the field
                    // cleared, and the thread returns without contacting the server.
                    if  ((gpsies.gpxFile!=null) && gpsies.gpxFile.exists()){
                        gpsies.gpxFile.delete();
                    }

                    gpsies.gpxFile=null;
                    releaseWakeLock();
                    showToastResIdAsync(R.string.error_subiendo_trip);
                    return;
                }

                // If the activity is already finishing, nothing is sent; the temp file is deleted
                // and the wake lock released.
                if (!isFinishing()) {
                    // Privacy position 0 sends "3" and any other position sends "1". The title and
                    // description are read at this point, on the worker thread.
                    gpsies.gpsiesApi.mandaGPX(user, password, nameField.getText().toString(),
                            historyField.getText().toString(),
                            (privacySpinner.getSelectedItemPosition() == 0) ? "3" : "1", selectedTracks, gpxFile);
                } else {
                    gpsies.gpxFile.delete();
                    releaseWakeLock();
                }
            }

        }.start();
    }

    /**
     * Runs when the connecting dialog is cancelled. It stops pending server work and releases the
     * wake lock, but leaves the activity open so the upload can be retried.
     */
    private void onConnectCancelled(DialogInterface dialogInterface) {
        showToastResIdAsync(R.string.noconectandoGP);
        gpsiesApi.cancelaTodo();
        releaseWakeLock();
    }
    @Override
    public void cancelUpload()
    {
        gpsiesApi.cancelaTodo();
    }
    @Override
    public void loadPreferences(SharedPreferences prefs) {
        // If either credential is blank, the activity closes before anything can be uploaded.
        user = prefs.getString ("gpsies_user", "");
        password = prefs.getString ("gpsies_pass", "");
        if (user.equals("") || password.equals(""))
        {
            showToastResIdAsync(R.string.no_user);
            showToastResIdAsync(R.string.no_user);
            finish();
        }
    }

    private String[] getTrackOptions(){
        // Reads from the current profile's preferences, not the prefs passed to loadPreferences.
        // The defaults are "private" and "walking".
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        String [] res=new String [2];
        res[0]=prefs.getString ("gpsiestracks_pripub", "private"); //privado - public
        res[1]=prefs.getString ("gpsiestracks_act", "walking");
        return res;
    }

    @Override
    public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
        // The RESPONSE text is shown as-is, whatever it says, and the screen then closes.
        String s=message.getData().getString("RESPONSE");
        showToastTextAsync(s);
        if (gpxFile != null) {
            gpxFile.delete();
        }
        dismissDialogSafely();
        releaseWakeLock();
        finish();
    }
    @Override
    public Dialog onCreateDialog(int id) {
        switch(id) {
            case 1:
                // Only the entry equal to the stored default type starts checked. Both listeners
                // capture this array: each tap updates it and OK reads it.
                final boolean []checked= new boolean[trackValues.length];
                for (int i=0; i < checked.length; i++) {
                    if (trackValues[i].equals(defaultType))
                        checked[i] = true;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
                dialogBuilder.setTitle(R.string.trk_tipo)
                        .setMultiChoiceItems(trackLabels,checked,
                            (dialog,which,isChecked)->setTrackChecked(checked,dialog,which,isChecked))
                        .setPositiveButton(R.string.ok,(dialog,which)->applySelectedTypes(checked,dialog,which))
                        .setNegativeButton(R.string.cancel,null);
                return dialogBuilder.create();
            default:
                super.onCreateDialog(id);
                return null;
        }

    }

    private static void setTrackChecked(boolean[] checked, DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Counts the checked entries first so that selectedTracks can be sized exactly, then fills it
     * in list order. With entries 0 and 2 checked, selectedTracks holds trackValues[0] and
     * trackValues[2], and the label shows both labels, each followed by ", ".
     */
    private void applySelectedTypes(boolean[] checked, DialogInterface dialog, int which) {
        int totalSelected=0;
        for (boolean value : checked) {
            if (value)
                totalSelected++;
        }
        selectedTracks = new String[totalSelected];
        StringBuilder selected = new StringBuilder();
        int index = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                selectedTracks[index] = trackValues[i];
                selected.append(trackLabels[i]).append(", ");
                index++;
            }
        }
        typeLabel.setText(selected.toString());
    }
}
