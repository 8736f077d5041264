/*
 * Lets the user upload the current trip as a GPX file using stored credentials, then offers to
 * open the link the server returns. The credentials are read in loadPreferences, and the activity
 * finishes if either one is empty. The uploader and the response parser are built in initViews,
 * and both must exist before onTripReady and onHandleMessage run. onTripReady writes the GPX on a
 * background thread and hands the file to the uploader. The uploader's reply comes back as a
 * handler message, and onHandleMessage parses it, deletes the shared tempGpxFile and shows either
 * a dialog or an error toast.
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

import unnamed.ErrorResponse2;
import unnamed.GpxExporter;
import unnamed.TrackResultBuilder;
import unnamed.TrackUploadParser;
import unnamed.TrackUploadResult;
import unnamed.WikiRutasUploader;

public class ActivityWikiRutas extends ActivityIntegrationMain {

	/**
	 * Created in initViews, and the activity finishes if its constructor throws, so
	 * onHandleMessage can rely on it.
	 */
	public TrackUploadParser parser;
	public WikiRutasUploader uploader;
	/**
	 * Written by the upload thread and cleared by onHandleMessage or by the thread's own failure
	 * path.
	 */
	public File tempGpxFile;

	@Override
	public void loadPreferences(SharedPreferences p) {
		user = p.getString("wikirutas_user", "");
		password = p.getString("wikirutas_pass", "");
		// An empty user or an empty password both end the activity before any upload starts.
		if (user.equals("") || password.equals("")) {
			showToastResIdAsync(R.string.no_user);
			showToastResIdAsync(R.string.no_user);
			this.finish();
		}

	}

	@Override
	public void initViews() {
		uploader = new WikiRutasUploader(handler);
		try {
			parser = new TrackUploadParser();
		} catch (Exception e) {
			finish();
		}

	}

	@Override
	public void onTripReady() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Created in the default temp directory and deleted again once the response
					// arrives or the export fails.
					tempGpxFile = File.createTempFile("omtempfile", "tmp.gpx");
					try (FileOutputStream fos = new FileOutputStream(tempGpxFile)) {
						GpxExporter.toGpx(trip, "UTF-8").writeTo(fos);
					}
				} catch (Exception e) {
					Log.e("oruxmaps-->", "error mandando gpx");
					// On an export failure the partial file is removed and the reference cleared,
					// so the handler never sees a half-written file.
					if (tempGpxFile != null && tempGpxFile.exists()) {
						tempGpxFile.delete();
					}
					tempGpxFile = null;
					showToastResIdAsync(R.string.error_creando_trip);
					releaseWakeLock();
					finish();
					return;
				}

				// If the activity is already finishing, for example after a cancel, the upload is
				// skipped but the wake lock is still released.
				if (!isFinishing()) {
					uploader.uploadGpx(user, password, tempGpxFile);
				} else {
					releaseWakeLock();
				}
			}
		}.start();
	}

	@Override
	public void cancelUpload() {
		uploader.cancel();
	}

	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
		// The uploader's raw reply travels in the message bundle under the key "RESPONSE".
		String response = msg.getData().getString("RESPONSE");
		TrackUploadResult r = null;
		boolean error = false;

		try {
			r = parser.parse(response);
		} catch (Exception e) {
			error = true;
		}

		// The temp file is deleted whether or not parsing succeeded.
		if (tempGpxFile != null && tempGpxFile.exists()) {
			tempGpxFile.delete();
		}
		tempGpxFile = null;

		if (error || r == null) {
			dismissDialogSafely();
			showToastResIdAsync(R.string.error_conecting);
			this.releaseWakeLock();
			finish();
			return;
		}

		// Type 1 is a success result that carries the trip URL, and type 6 is an error that
		// carries a reason text.
		switch (r.getType()) {
			case 1:
				final TrackResultBuilder q = (TrackResultBuilder) r;
				dismissDialogSafely();
				AlertDialog.Builder builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
				builder.setPositiveButton(R.string.ok, (dialog, which) -> openTripLink(q, dialog, which)).setNegativeButton(
						R.string.cancel,(dialog,which)-> onDialogCancel(dialog,which));
				// Any way of closing the dialog finishes the activity, including the positive
				// button after it has launched the browser.
				builder.setOnDismissListener((dialog)->onDialogDismiss(dialog));
				builder.setMessage(R.string.edittrip);
				builder.create().show();
				this.releaseWakeLock();
				break;
			case 6:
				dismissDialogSafely();
				showToastTextAsync(((ErrorResponse2) r).reason);
				finish();
				releaseWakeLock();
				break;
		}
		return;

	}

	private void onDialogCancel(DialogInterface dialog,
								int which) {
		finish();
	}

	private void onDialogDismiss(DialogInterface dialog) {
		finish();
	}

	private void openTripLink(final TrackResultBuilder q,
							  final DialogInterface d, int which) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(q.url));
		startActivity(intent);
		ActivityWikiRutas.this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A bundle is always supplied so that "mi_layout" = 0 reaches the superclass's onCreate,
		// even on a fresh start.
		if (savedInstanceState == null)
			savedInstanceState = new Bundle();
		savedInstanceState.putInt("mi_layout", 0);
		super.onCreate(savedInstanceState);

	}
}
