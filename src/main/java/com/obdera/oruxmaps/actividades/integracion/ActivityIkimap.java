/*
 * Uploads the track to a map service in two round trips, login and then map creation. onTripReady
 * sends the stored credentials and fills the title and description fields. The login reply (type
 * 5) keeps the returned token in remoteTripId. The upload button then checks the form, writes the
 * GPX on a worker thread and calls createMap with that token. The reply (type 3) deletes the temp
 * file and shows the outcome. The wake lock and progress dialog come from the base class, and each
 * handled reply releases them.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ApiClient;
import unnamed.GpxExporter;
import unnamed.LoginResult;
import unnamed.MapCreateResult;
import unnamed.ServerResponse;
import unnamed.XmlResponseParser2;

public class ActivityIkimap extends ActivityIntegrationMain  {

	public File tempGpxFile;
	public String remoteTripId;
	public EditText titleField;
	public EditText historyField;
	public EditText tagsField;
	public Spinner privacySpinner;
	public ApiClient ikimapUploader;
	public XmlResponseParser2 ikimapParser;

	@Override
	public void cancelUpload() {
		ikimapUploader.shutdown();
	}

	@Override
	public void loadPreferences(SharedPreferences prefs) {
		user = prefs.getString("ikimap_user", "");
		password = prefs.getString("ikimap_pass", "");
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
			showToastResIdAsync(R.string.error_falta_titulo);
		else {
			// String.split drops trailing empty parts, so "a,b," yields 2 tags and is rejected,
			// "a,b,c" yields 3 and passes, and an empty field yields 1.
			String[] tags = tagsField.getText().toString().split(",");
			if (tags.length < 3) {
				showToastResIdAsync(R.string.error_falta_tags);
			} else {
				// Cancelling this dialog goes to onUploadConnectCanceled, which stops the client
				// but keeps the form open.
				showProgressDialog(getString(R.string.conectandoIK), dialog -> onUploadConnectCanceled(dialog), false);
				new Thread() {
					@Override
					public void run() {
						acquireWakeLock();
						try {
							// The file is written on a new thread, so the UI stays responsive
							// during export. A write failure cleans up, releases the lock and
							// dialog, and leaves the activity open.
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
							showToastResIdAsync(R.string.error_creando_trip);
							return;
						}
						// If the activity began finishing while the file was written, the upload
						// is skipped and only the lock and dialog are released.
						if (!isFinishing())
							ikimapUploader.createMap(remoteTripId, 
									titleField.getText().toString(), 
									historyField.getText().toString(), 
									tagsField.getText().toString(), 
									privacySpinner.getSelectedItemPosition() == 0 ? "private" : "public", 
									tempGpxFile);
						else {
							releaseWakeLock();
							dismissDialogSafely();
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Shuts the client down and releases the lock without finishing, so the user can retry from
	 * the same form.
	 */
	private void onUploadConnectCanceled(DialogInterface dialogInterface) {
		showToastResIdAsync(R.string.noconectandoIK);
		ikimapUploader.shutdown();
		releaseWakeLock();
	}
				
	@Override
	public void initViews() {
		findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);
		privacySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
		
		findViewById(R.id.Sp_tipoGPX).setVisibility(View.GONE);

		titleField = (EditText) findViewById(R.id.Et_nombreGPX);
		historyField = (EditText) findViewById(R.id.Et_historia);
		tagsField = (EditText) findViewById(R.id.Et_tags);
		
		TextView world_view = (TextView) findViewById(R.id.mapa_world_view);
		world_view.setText(getString(R.string.ikimap));
		
		ikimapUploader = new ApiClient(handler);
		// If the reply parser cannot be built, the activity finishes.
		try {
			ikimapParser = new XmlResponseParser2();
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
		String xml;
		boolean esError = false;
		ServerResponse response  = null;
		Bundle data = msg.getData();
		xml = data.getString("RESPONSE");
		try {
			response = ikimapParser.parse(xml);
		} catch (Exception e) {
			esError = true;
		}
		// An unparsable or null reply stops the client, shows a connection error and finishes,
		// whatever stage the exchange was in.
		if (esError || response == null) {
			dismissDialogSafely();
			ikimapUploader.shutdown();
			showToastResIdAsync(R.string.error_conecting);
			releaseWakeLock();
			finish();
			return;
		}
		switch (response.getType()) {
		// Map created: the temp file is no longer needed. The server's message is shown when
		// success is false.
		case 3: // map created
			if (tempGpxFile != null && tempGpxFile.exists()) {
				tempGpxFile.delete();
			}
			tempGpxFile = null;
			MapCreateResult ikimapResponse = (MapCreateResult) response;
			if (ikimapResponse.success) {
				showToastResIdAsync(R.string.trip_cargado_ok);
			} else {
				showToastTextAsync(ikimapResponse.message);
			}
			dismissDialogSafely();
			releaseWakeLock();
			break;
		// A successful login stores the token that createMap later receives as its first argument.
		// A failed login shows the server message and finishes.
		case 5: // login
			LoginResult loginResponse = (LoginResult) response;
			if (loginResponse.success) {
				remoteTripId = loginResponse.userToken;
			} else {
				showToastTextAsync(loginResponse.message);
				finish();
			}
			dismissDialogSafely();
			releaseWakeLock();
			break;
		}
	}


	@Override
	public void onTripReady() {
		// The login only starts here, and its reply comes later through the handler. The fields
		// are filled meanwhile from the loaded track.
		ikimapUploader.login(user, password);
		titleField.setText(trip.name);
		historyField.setText(trip.description);
	}
	
}
