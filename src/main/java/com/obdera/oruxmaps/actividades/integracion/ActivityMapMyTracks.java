/*
 * Lets the user edit a title, description, privacy and activity type, then sends the track as a
 * GPX string. onTripReady only fills the fields and releases the dialog and lock taken by the base
 * onCreate, so nothing goes to the network until the upload button is pressed. upload builds the
 * GPX in ISO-8859-1 on the UI thread and passes it, the credentials and the form values to
 * uploadActivity. The reply is parsed in onHandleMessage, where type 5 means success and type 4 a
 * server error.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import unnamed.GpxExporter;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;
import unnamed.Toast2;

public class ActivityMapMyTracks extends ActivityIntegrationMain  {

	public EditText titleField;
	public EditText historyField;
	public Spinner privacySpinner;
	public Spinner activitySpinner;
	public ServidorMapMyTracks uploader;
	public MapMyTracksMessageHandler parser;
	public String privacy;
	public String activityType;

	@Override
	public void loadPreferences(SharedPreferences prefs) {
		user = prefs.getString("mapmytracks_user", "");
		password = prefs.getString("mapmytracks_pass", "");
		// These defaults only preselect the spinners in initViews; upload reads the spinners, not
		// these fields.
		privacy = prefs.getString("mapmytracks_pripub", "private");
		activityType = prefs.getString("mapmytracks_act", "running");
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
			showProgressDialog(getString(R.string.conectandoMT), dialog -> onUploadConnectCanceled(dialog), false);
			// The edited title is written to trip.name before the export, so the track object
			// carries the form value.
			trip.name = titleField.getText().toString();
			String gpx;
			try {
				// Only UnsupportedEncodingException is caught. It releases the lock and shows
				// confirm dialog 0 from the base class.
				gpx = GpxExporter.toGpx(trip, "ISO-8859-1").toString("ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				releaseWakeLock();
				dismissDialogSafely();
				showDialog(0);
				return;
			}
			String privatePublic = "private";
			// Position 1 sends "public", and any other position sends "private".
			if (privacySpinner.getSelectedItemPosition() == 1) {
				privatePublic = "public";
			}
			// Every newline becomes a space, so the whole document is sent as a single line.
			String trace = gpx.replace('\n', ' ');
			acquireWakeLock();
			// The activity is sent as the selected entry's text, not its position.
			uploader.uploadActivity(user, password, trace, privatePublic, activitySpinner.getSelectedItem().toString(), historyField.getText().toString());
		}
	}

	/**
	 * Stops the client and releases the lock but keeps the activity open for another try.
	 */
	private void onUploadConnectCanceled(DialogInterface dialogInterface) {
		showToastResIdAsync(R.string.noconectandoMT);
		uploader.cancelaTodo();
		releaseWakeLock();
	}
				
	@Override
	public void initViews() {
		// If the parser cannot be built, the activity finishes before any view is looked up.
		try {
			parser = new MapMyTracksMessageHandler();
		} catch (Exception e) {
			finish();
			return;
		}
		TextView world_view = (TextView) findViewById(R.id.mapa_world_view);
		world_view.setText(getString(R.string.pref_mapmytracks_selec));
		findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);
		privacySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
		
		activitySpinner = (Spinner) findViewById(R.id.Sp_tipoGPX);
		// The entries are sorted alphabetically, so spinner positions no longer follow resource
		// order. The preselection below therefore matches by text.
		String[] activities = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);
		Arrays.sort(activities); 
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, activities);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(adapter);
		
		// The stored activity type selects its sorted index. A value not in the list leaves the
		// first entry selected.
		for (int i = 0; i < activities.length; i++) {
			if (activityType.equals(activities[i])) {
				activitySpinner.setSelection(i);
				break;
			}
		}
		
		// Any stored privacy other than "public" keeps the spinner's initial selection.
		if (privacy.equals("public")) { privacySpinner.setSelection(1); }
		

		titleField = (EditText) findViewById(R.id.Et_nombreGPX);
		historyField = (EditText) findViewById(R.id.Et_historia);
		
		// This service takes no tags, so the tags field and the Tv_03 view are hidden.
		findViewById(R.id.Et_tags).setVisibility(View.GONE);
		findViewById(R.id.Tv_03).setVisibility(View.GONE);
		
		uploader = new ServidorMapMyTracks(handler);
	}

	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
		String xml;
		boolean esError = false;
		MapMyTracksResponse response = null;
		Bundle data = msg.getData();
		xml = data.getString("RESPONSE");
		try {
			response = parser.trataMensaje(xml);
		} catch (Exception e) {
			esError = true;
		}
		// An unparsable or null reply stops the client, shows a connection error and finishes.
		if (esError || response == null) {
			dismissDialogSafely();
			uploader.cancelaTodo();
			showToastResIdAsync(R.string.error_conecting);
			releaseWakeLock();
			finish();
			return;
		}
		// Reply types other than 5 and 4 leave the dialog and lock untouched.
		switch (response.getTipo()) {
		case 5: // upload ok
			showToastResIdAsync(R.string.trip_cargado_ok);
			dismissDialogSafely();
			releaseWakeLock();
			break;
		case 4: // server error
			showToastTextAsync("MapMyTracks error: " + response.toString());
			dismissDialogSafely();
			releaseWakeLock();
			break;
		}	
	}

	@Override
	public void onTripReady() {
		// The dialog and lock taken by the base onCreate are released here, because the user edits
		// the form before anything is sent.
		dismissDialogSafely();
		releaseWakeLock();
		titleField.setText(trip.name);
		historyField.setText(trip.description);
	}
}
