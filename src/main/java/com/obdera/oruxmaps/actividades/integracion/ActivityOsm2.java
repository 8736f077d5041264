/*
 * Uploads a recorded trip as a GPX trace to OpenStreetMap. onCreate passes the layout id through
 * the bundle to the shared integration screen, initViews binds the description, tags and privacy
 * fields and creates a GpxUploader on the inherited handler, and upload writes the trip to a
 * temporary GPX file on a worker thread before handing it to the uploader. The reply reaches
 * onHandleMessage, which deletes the temporary file, releases the wake lock and then either offers
 * to open the new trace page or shows the returned text and closes.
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
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.GpxExporter;
import unnamed.GpxUploader;

public class ActivityOsm2 extends ActivityIntegrationMain {	
	private File tempFile;
	/**
	 * The first %s takes the user name and the second takes the trace id returned by the upload.
	 */
	private final String tracesUrlFormat="https://www.openstreetmap.org/user/%s/traces/%s";
	private GpxUploader osmUploader;
	private EditText descriptionEdit;
	private EditText tagsEdit;
	private Spinner privacySpinner;

	/**
	 * The browser is opened before finish, so the trace page replaces this screen.
	 */
	private void openTracePage(String traceId, DialogInterface dialog, int which) {
		Intent browserIntent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(String.format(tracesUrlFormat,user,traceId)));
		startActivity(browserIntent);
		finish();
	}

	/**
	 * Makes the same uploader call as cancelUpload and also releases the wake lock taken by the
	 * worker thread.
	 */
	private void onUploadCancel(DialogInterface dialog) {
		showToastResIdAsync(R.string.noconectando_);
		osmUploader.onStart();
		releaseWakeLock();
	}

	@Override
	public void loadPreferences(SharedPreferences prefs) {
		user = prefs.getString("osm_user", "");
		password = prefs.getString("osm_pass", "");
		// Without both credentials an upload cannot be made, so the screen closes after warning.
		if (user.equals("") || password.equals("")) {
			showToastResIdAsync(R.string.no_user);
			showToastResIdAsync(R.string.no_user);
			finish();
		}
	}

	@Override
	public void upload() {
		// An empty description stops the upload before any progress dialog, thread or file is
		// created.
		if (descriptionEdit.getText().toString().length() == 0) {
			
			showToastResIdAsync(R.string.error_falta_desc);
			return;
		}
		showProgressDialog(this.getString(R.string.conectando_), this::onUploadCancel, false);
		// File writing and the upload run off the UI thread. The wake lock is released on a write
		// failure, when the activity is finishing, or in onHandleMessage once the uploader
		// replies.
		new Thread() {
			@Override
			public void run() {
				acquireWakeLock();
				try {
					tempFile = File.createTempFile("omtempfile", "tmp");
					// try-with-resources closes the stream, so the file is complete before the
					// uploader reads it.
					try (FileOutputStream fos = new FileOutputStream(tempFile)) {
						GpxExporter.toGpx(trip, "UTF-8").writeTo(fos);
					}
				} catch (Exception e) {
					// Any failure deletes a partial file and clears the field, so onHandleMessage
					// does not try to delete it again, then warns and closes.
					Log.e("oruxmaps-->", "error mandando gpx");
					if (tempFile != null && tempFile.exists())
						tempFile.delete();
					tempFile = null;
					releaseWakeLock();
					showToastResIdAsync(R.string.error_subiendo_trip);
					finish();
					return;
				}
				// If the screen is already closing no upload is started, and no reply will come to
				// clean up, so the file and wake lock are handled here.
				if (!isFinishing()) {
					osmUploader.uploadGpx(user,
							password,
							tagsEdit.getText().toString(),
							descriptionEdit.getText().toString(),
							(String) privacySpinner.getSelectedItem(),
							tempFile);
				}
				else {
					tempFile.delete();
					releaseWakeLock();
				}
			}
		}.start();

	}

	@Override
	public void cancelUpload() {
		osmUploader.onStart();

	}

	@Override
	public void onTripReady() {
		dismissDialogSafely();
		releaseWakeLock();
	}

	@Override
	public void initViews() {
		Intent thisIntent = getIntent();
		// The optional "descr" extra fills in the description field.
		String descr = thisIntent.getStringExtra("descr");
		privacySpinner = findViewById(R.id.Sp_privadoPublico);
		descriptionEdit = findViewById(R.id.Et_historia);
		tagsEdit = findViewById(R.id.Et_tags);
		if (descr != null)
			descriptionEdit.setText(descr);
		((TextView)findViewById(R.id.mapa_world_view)).setText(getString(R.string.osm));
		// The uploader reports through the inherited handler, which routes replies to
		// onHandleMessage.
		osmUploader = new GpxUploader(handler);
	}

	@Override
	public void onHandleMessage(Message msg, final MiSherlockFragmentActivity activity) {
		// msg.obj carries the trace id on success or the text to show otherwise.
		String traceId = (String) msg.obj;
		dismissDialogSafely();
		releaseWakeLock();
		if (tempFile != null)
			tempFile.delete();
		// -1 marks "no id": "12345" parses to 12345 and opens the dialog, while non-numeric text
		// or "-5" stays at or below -1 and is shown as a toast.
		long traceIdL = -1;
		if (traceId != null && traceId.length() > 0) {
			try {
				traceIdL = Long.parseLong(traceId);
			} catch (NumberFormatException n) {
				// not a numeric trace id
			}
		}
		if (traceIdL > -1) {
			// Each way out of this dialog ends in finish: OK opens the trace page first, Cancel
			// closes, and dismissing closes.
			new AlertDialog.Builder(this, app.settings.dialogTheme)
					.setPositiveButton(R.string.ok, (dialog, which) -> openTracePage(traceId, dialog, which))
					.setNegativeButton(R.string.cancel, this::onTripCancel)
					.setOnDismissListener(this::onTripDismiss)
					.setMessage(R.string.edittrip).create().show();
		} else {
			showToastTextAsync(traceId);
			finish();
		}
	}

	private void onTripDismiss(DialogInterface dialog) {
		finish();
	}

	private void onTripCancel(DialogInterface dialog, int which) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The bundle is null on a first start, so one is created to carry the "mi_layout" layout
		// id into the superclass onCreate.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		savedInstanceState.putInt("mi_layout", R.layout.main_osm);
		super.onCreate(savedInstanceState);
	}
}
