/*
 * Exports the loaded track to a temporary GPX file, uploads it, and returns the parsed reply to
 * the caller as an activity result. onCreate passes layout 0 to the base class, so no form is
 * shown. Once the base class has loaded the track, onTripReady starts the export at once, with no
 * user input. The reply arrives in onHandleMessage, which deletes the temp file, releases the wake
 * lock and finishes with RESULT_OK plus an "ibpdata" extra, or with RESULT_CANCELED.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ActivityJsonParser;
import unnamed.ActivityModes;
import unnamed.GpxExporter;
import unnamed.IbpUploader;

public class ActivityIbpIndex extends ActivityIntegrationMain {

	public IbpUploader uploader;
	public ActivityJsonParser tripParser;
	public File tempGpxFile;
	
	/**
	 * Runs on the thread that calls onTripReady, which is the UI thread. Any failure while writing
	 * deletes the partial file and finishes with RESULT_CANCELED, so the caller always gets a
	 * result.
	 */
	public final void finalizaExport() {
		try {
			tempGpxFile = File.createTempFile("omtempfile", "tmp.gpx");
			FileOutputStream fos = new FileOutputStream(tempGpxFile);
			try {
				GpxExporter.toGpx(trip, "UTF-8").writeTo(fos);
			} finally {
				fos.close();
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
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (tempGpxFile != null) {
			// The upload runs through the uploader, which was given the base handler; its reply
			// comes back through onHandleMessage.
			uploader.upload(null, tempGpxFile);
		} else {
			dismissDialogSafely();
			releaseWakeLock();
			showToastResIdAsync(R.string.error_subiendo_trip);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void cancelUpload() {
		uploader.cancel();
	}

	@Override
	public void loadPreferences(SharedPreferences prefs) {

	}
	
	@Override
	public void initViews() {
		uploader = new IbpUploader(handler);
		tripParser = new ActivityJsonParser();
	}

	@Override
	public void onTripReady() {
		finalizaExport();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Layout 0 tells the base onCreate to skip setContentView. The key must be in the bundle
		// before super.onCreate reads it, and a null bundle is replaced so putInt has somewhere to
		// write.
		int mi_lay = 0;
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putInt("mi_layout", mi_lay);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {

		ActivityModes ib = null;
		Bundle data = msg.getData();
		String xml = data.getString("RESPONSE");
		try {
			ib = tripParser.parse(xml);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The temp file is removed whether or not the reply parsed, because the upload is over in
		// both cases.
		if (tempGpxFile != null && tempGpxFile.exists()) {
			tempGpxFile.delete();
		}
		tempGpxFile = null;
		
		dismissDialogSafely();
		releaseWakeLock();
		// Success needs a parsed reply with defaultMode set. On failure, a non-null mode is
		// appended to the toast, e.g. ": " + mode.
		if (ib == null || ib.defaultMode == null) {//error
			String details = "";
			if (ib != null && ib.mode != null) {
				details = ": " + ib.mode;
			}
			showToastTextAsync(getString(R.string.error_subiendo_trip) + details );
			setResult(RESULT_CANCELED);
		} else {//todo ok
			// The parsed result is stored on the track and saved, and the same object goes back to
			// the caller in the result intent.
			trip.setMapSource(ib);
			trip.saveRecordAsync();
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("ibpdata", ib);
			setResult(RESULT_OK, returnIntent);
			
		}
		finish();
	}

}
