/*
 * Uploads the track in three steps: log in, create a track record from the form, then upload the
 * GPX file under the new record's id. onTripReady starts loginAsync and fills the fields. upload
 * sends the title, description, 1-based activity and difficulty, and a circular flag through
 * saveTrackAsync. The client reports back through msg.what codes. Code 7 carries the new id in
 * arg1 and leads to FUfinalizaExport3, which writes the temp GPX and starts uploadTrackAsync. Code
 * 5 reports success, deletes the file and finishes.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.GpxExporter;
import unnamed.Toast2;
import unnamed.TrackSyncClient;

public class ActivityOpenxplora extends ActivityIntegrationMain {

	public EditText titleField;
	public EditText historyField;
	public Spinner activitySpinner;
	public Spinner difficultySpinner;
	public CheckBox circularCheckBox;
	public TrackSyncClient uploader;
	public File tempGpxFile;
	
	/**
	 * Called from onHandleMessage, so the GPX is written on the UI thread. A write failure removes
	 * the partial file, shows error_subiendo_trip and finishes.
	 */
	public final void FUfinalizaExport3(String tId) {	
		try {
			tempGpxFile = File.createTempFile("omtempfile", "tmp");
			try (FileOutputStream fos = new FileOutputStream(tempGpxFile)) {
				GpxExporter.toGpx(trip, "UTF-8").writeTo(fos);
			}
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error mandando gpx");
			if (tempGpxFile != null && tempGpxFile.exists()) {
				tempGpxFile.delete();
			}
			tempGpxFile = null;
			releaseWakeLock();
			dismissDialogSafely();
			showToastResIdAsync(R.string.error_subiendo_trip);
			finish();
			return;
		}
		if (tempGpxFile != null) {
			// The client receives the file's absolute path together with the id created in the
			// previous step.
			uploader.uploadTrackAsync( tempGpxFile.getAbsolutePath(), tId);
		} else {
			dismissDialogSafely();
			releaseWakeLock();
			showToastResIdAsync(R.string.error_subiendo_trip);
			finish();
		}
	}

	@Override
	public void cancelUpload() {
		// Used both by the base cancel of the initial connecting dialog and by the upload dialog's
		// cancel.
		uploader.reset();
	}

	@Override
	public void loadPreferences(SharedPreferences prefs) {
		user = prefs.getString("openxplora_user", "");
		password = prefs.getString("openxplora_pass", "");
		// If either credential is empty, the no_user toast is shown and the activity finishes.
		if (user.equals("") || password.equals("")) {
			showToastResIdAsync(R.string.no_user);
			showToastResIdAsync(R.string.no_user);
			finish();
		}
	}
	
	@Override
	public void upload() {
		if (titleField.getText().toString().equals(""))
			Toast2.makeText(getApplicationContext(), R.string.error_falta_titulo, Toast.LENGTH_LONG).show();
		else {		
			showProgressDialog(getString(R.string.conectandoOX), dialog -> onUploadConnectCanceled(dialog), false);
			acquireWakeLock();
			uploader.saveTrackAsync(titleField.getText().toString(),
									historyField.getText().toString(), 
									activitySpinner.getSelectedItemPosition() + 1,
									difficultySpinner.getSelectedItemPosition() + 1,
									circularCheckBox.isChecked() ? 1 : 0);
		}
	}

	/**
	 * Resets the client and releases the lock without finishing, so the form stays open.
	 */
	private void onUploadConnectCanceled(DialogInterface dialogInterface) {
		showToastResIdAsync(R.string.noconectandoOX);
		uploader.reset();
		releaseWakeLock();
	}
				
	@Override
	public void initViews() {
		
		TextView world_view = (TextView) findViewById(R.id.mapa_world_view);
		world_view.setText(getString(R.string.pref_openxplora_selec));
		
		findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);

		titleField = (EditText) findViewById(R.id.Et_nombreGPX);
		historyField = (EditText) findViewById(R.id.Et_historia);
		
		findViewById(R.id.Et_tags).setVisibility(View.GONE);
		findViewById(R.id.Tv_03).setVisibility(View.GONE);
		
		// The privacy spinner of the shared layout is reused for difficulty, and the type spinner
		// below for activity.
		difficultySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
		String[] diffs = getResources().getStringArray(R.array.entries_list_openxplora_dif);
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, diffs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(aa);
		
		activitySpinner = (Spinner) findViewById(R.id.Sp_tipoGPX);
		String[] acti = getResources().getStringArray(R.array.entries_list_openxplora_activities);
		aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, acti);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(aa);
		
		// The circular checkbox is made visible here.
		circularCheckBox = (CheckBox) findViewById(R.id.Cb_circ);
		circularCheckBox.setVisibility(View.VISIBLE);
		
		uploader = new TrackSyncClient(handler);
	}

	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
		// The client's message codes decide what happens. Codes not listed below are ignored and
		// leave the dialog and lock as they are.
		switch (msg.what) {
		// Codes 1 and 4 only close the dialog and release the lock, and the activity stays open.
		case 1:
			dismissDialogSafely();
			releaseWakeLock();
			break;
		// Code 3 shows a connection error and finishes.
		case 3:
			dismissDialogSafely();
			releaseWakeLock();
			showToastResIdAsync(R.string.error_conecting);
			finish();
			break;
		case 4:
			dismissDialogSafely();
			releaseWakeLock();
			break;
		// Code 5 is the final success: the temp file is deleted and the activity finishes.
		case 5:
			dismissDialogSafely();
			releaseWakeLock();
			showToastResIdAsync(R.string.trip_cargado_ok);
			if (tempGpxFile != null) {
				tempGpxFile.delete();
				tempGpxFile = null;
			}
			finish();
			break;
		// Codes 6 and 8 show confirm dialog 0 (error_irrecuperable2) and leave the activity open.
		case 6:
			dismissDialogSafely();
			releaseWakeLock();
			showDialog(0);
			break;
		case 7:
			// the track has been created remotely; arg1 carries its id
			FUfinalizaExport3(String.valueOf(msg.arg1));
			break;
		case 8:
			dismissDialogSafely();
			releaseWakeLock();
			showDialog(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void onTripReady() {
		uploader.loginAsync( user, password);
		titleField.setText(trip.name);
		historyField.setText(trip.description);
	}

}
