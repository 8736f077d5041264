/*
 * Uploads the current trip to an online trip service as a GPX track, and optionally the images
 * attached to its waypoints, with the async client reporting each reply back through
 * onHandleMessage. onTripReady fills the form and requests the activity-type list, whose reply
 * fills the type spinner and enables the GPX button. upload creates a trip; the reply writes the
 * trip to a temp GPX file and uploads it, and the GPX reply completes the trip. The image button,
 * enabled once a trip exists and images are found, queues one payload per image file and runs the
 * uploads with up to three in flight. A wake lock is held from each start until its chain finishes
 * or fails.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;

import unnamed.Attachment;
import unnamed.Counter;
import unnamed.EveryTrailClient;
import unnamed.GpxExporter;
import unnamed.NameIdMap;
import unnamed.PreferenceProfiles;
import unnamed.ResponseParser;
import unnamed.SimpleResponse;
import unnamed.Waypoint3;

public  class ActivityEveryTrail extends ActivityIntegrationMain {

	/**
	 * Map type sent with createTrip, read from settings with "Map" as the default.
	 */
	public String mapType;
	
	public Spinner typeSpinner;
	public Spinner visibilitySpinner;
	public EditText nameField;
	public EditText descriptionField;
	public EditText tagsField;
	public Button uploadButton;
	public TextView filesInfo;
	
	public EveryTrailClient client;
	public ResponseParser responseParser;
	
	/**
	 * Image uploads not yet sent; filled by startImageUpload and drained by uploadNextFile from
	 * the top, so files go out in reverse order of queuing.
	 */
	public final Stack<UploadPayload> pendingUploads = new Stack<ActivityEveryTrail.UploadPayload>();
	public final DecimalFormat sizeFormat= new DecimalFormat("#.##");
	
	/**
	 * Long.MAX_VALUE until a successful createTrip reply stores the real id, which image payloads
	 * then carry.
	 */
	public long tripId=Long.MAX_VALUE;
	public NameIdMap gpxTypes;
	/**
	 * GPX file written after the trip is created, deleted once the GPX reply arrives or writing
	 * fails.
	 */
	public File tempFile=null;
	/**
	 * Image replies still expected; when it reaches zero the image upload is finished.
	 */
	public int pendingFiles;
    public int failedFiles;
	
	/**
	 * Reads the active profile's preference, defaulting to "private"; initViews selects the second
	 * visibility entry when it is "public".
	 */
	public static String getPrivacySetting() {
		return PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("everytrail_pripub", "private");
    }
	@Override
	public void loadPreferences(final SharedPreferences settings) {
        user = settings.getString("everytrail_user", "");
        password = settings.getString("everytrail_pass", "");
        mapType =  settings.getString("everytrail_map_type", "Map");
		// The activity closes when either credential is empty, since every client call needs both.
		if (user.equals("") || password.equals("")){
			showToastResIdAsync(R.string.no_user);
			showToastResIdAsync(R.string.no_user);
			finish();
		}
	}
	@Override
	public void upload() {
		// An empty title stops the upload before any dialog, wake lock or network call.
		String trak = nameField.getText().toString();
		if (trak.equals("")){
			showToastResIdAsync(R.string.error_falta_titulo);
			return;
		}
		showProgressDialog(getString(R.string.conectandoET), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onUploadConnectCanceled(dialog);
			}
		}, false);
		//get the type
		String type = typeSpinner.getSelectedItem()!=null?typeSpinner.getSelectedItem().toString():"Undefined";
		// Stays 0 when the types list has not arrived or the selected name is not in it.
		int type_id = 0;
		if (gpxTypes!=null){
			Integer i = gpxTypes.nameToId.get(type);
			if (i!=null) type_id = i;
		}
		acquireWakeLock();
		// Starts the reply chain: a successful createTrip reply is handled as case 1 in
		// onHandleMessage.
		client.createTrip(user, password, nameField.getText().toString(), descriptionField.getText().toString(), tagsField.getText().toString(), new Date(System.currentTimeMillis()), null, type_id, 77, visibilitySpinner.getSelectedItemPosition(), mapType);
		long[] imagesStats = getImageStats();
		// Example: 3 images totalling 2,621,440 bytes give 2560 kb, above 1024, so 2.5 Mb, shown
		// as the count and "(2.5Mb)".
		if (imagesStats[0]>0){
			double amount = (double)imagesStats[1]/1024D;
			String units = "kb";
			if (amount>1024D) {
				amount = amount/1024D;
				units = "Mb";
			}
			filesInfo.setText(getString(R.string.files)+" "+imagesStats[0]+"\n("+sizeFormat.format(amount)+units+")");
		}
	}
	
	/**
	 * Returns {count, total bytes} of image attachments whose files exist; missing files are
	 * skipped in both values.
	 */
	public final long[] getImageStats(){
		long[] result = new long[]{0,0};
		for (Waypoint3 waypoint: trip.getWaypoints())
			for (Attachment attachment:waypoint.getPoints())
				if (attachment.type == attachment.type.IMAGEN) {
					File f = new File(attachment.getPath());
					if (f.exists()) {
						result[0]++;
						result[1] = result[1]+f.length();
					}
				}
		return result;
	}
	
	public final void uploadNextFile(){
        // The empty check lets startImageUpload call this three times even with fewer than three
        // files.
        if (pendingUploads.size()>0) {
                UploadPayload data = pendingUploads.pop();
                client.createMedia(user, password, data.tripId, data.distance, data.duration, data.maxSpeed, data.name, data.description, data.date, data.file);
        }
	}
	
	/**
	 * Fields to send with one media upload; immutable once built.
	 */
	public class UploadPayload {
		public final long tripId; public final Date date;
		public final double distance; public final double duration; public final double maxSpeed;
		public final String name; public final String description;
		public final File file;
		
		public UploadPayload(long tripId, double distance, double duration,
				double maxSpeed, String name, String description, Date date,
				File file) {
			super();
			this.tripId = tripId;
			this.distance = distance;
			this.duration = duration;
			this.maxSpeed = maxSpeed;
			this.name = name;
			this.description = description;
			this.date = date;
			this.file = file;
		}
	}

	public final void startImageUpload(){
		showProgressDialog(getString(R.string.conectandoET), new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDialogCanceled(dialog);
			}
		}, false);
		int totalFiles = 0;
		// Counters are reset before queuing so a second upload run starts clean.
		pendingFiles = 0;
		failedFiles = 0;
		for (Waypoint3 waypoint: trip.getWaypoints())
			for (Attachment attachment: waypoint.getPoints())
				if (attachment.type == Attachment.ImageType.IMAGEN) {
					File f = new File(attachment.getPath());
					// Only existing files are queued, matching the count getImageStats shows.
					if (f.exists()) {
						UploadPayload data = new UploadPayload(
								this.tripId,
								waypoint.latitude,
								waypoint.longitude,
								waypoint.elevation,
								waypoint.getName(),
								waypoint.getDescription(),
								waypoint.date,
								f);
						pendingUploads.push(data);
						totalFiles++;
					}
				}
		// With nothing to send the dialog is closed and no wake lock is taken.
		if (totalFiles==0){
			showToastResIdAsync(R.string.noimgfiles);
			dismissDialogSafely();
		} else {
			pendingFiles = totalFiles;
			acquireWakeLock();
			// Three calls start up to three uploads at once; each media reply pops one more,
			// keeping at most three in flight.
			uploadNextFile();
			uploadNextFile();
			uploadNextFile();
		}
	}



	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity mFa){
		String response = msg.getData().getString("RESPONSE");
		Counter responseObject = null;
		boolean err = false;
		try {
			// A parse exception and a null result are both handled as a connection error that
			// shuts the client and closes the activity.
			responseObject = responseParser.parse(response);
		} catch (Exception e){
			err = true;
		}
		if (err || null==responseObject){
			dismissDialogSafely();
			client.shutdown();
			showToastResIdAsync(R.string.error_conecting);
			releaseWakeLock();
			finish(); 
		} else {
			// The count selects which request the reply answers, and each case casts to the type
			// that reply parses into.
			switch (responseObject.getCount()) {
			case 0:
				gpxTypes = (NameIdMap)responseObject;
				// Create the spinner
				String[] types = new String[gpxTypes.nameToId.size()];
				int i = 0;
				for (String type: gpxTypes.nameToId.keySet())
					types[i++] = type;
				// Names are sorted so the spinner is alphabetical; n then holds the sorted index
				// of the trip's own label, or 0 if none matches.
				Arrays.sort(types);
				int n = 0;
				String type = gpxTypes.idToName.get(trip.label);
				if (type!=null)
					for (i = 0; i < types.length; i++) {
						if ( type.equals(types[i]))
							n = i;
					}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, types);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				typeSpinner.setAdapter(adapter);
				typeSpinner.setSelection(n);
				dismissDialogSafely();
				Button boton = (Button) findViewById(R.id.Bt_uploadGPX);
				// The GPX upload button becomes usable only once the type list has loaded.
				boton.setEnabled(true);
				break;
			case 1:
				SimpleResponse resp = (SimpleResponse)responseObject;
				if (resp.success){
					tripId = resp.tripId;
					// The image button is enabled only after a trip exists, because every payload
					// needs its tripId.
					if (getImageStats()[0]>0) uploadButton.setEnabled(true);
					try{
						tempFile = File.createTempFile("omtempfile", "tmp");
						FileOutputStream fos = new FileOutputStream(tempFile);
						// The stream is closed in finally so the temp file is complete before
						// uploadGpx reads it.
						try {
							GpxExporter.toGpx(trip, "UTF-8").writeTo(fos);
						} finally {
							fos.close();
						}
					} catch (Exception e){
						Log.e("oruxmaps-->", "error mandando gpx");
						dismissDialogSafely();
						showToastTextAsync(getString(R.string.error_subiendo_trip));
						showDialog(0);
						releaseWakeLock();
						// On a write failure the partial temp file is removed and the chain stops
						// before uploadGpx.
						if (tempFile!=null && tempFile.exists()) tempFile.delete();
						tempFile = null;
						return;
					}
					client.uploadGpx(user, password, tripId, tempFile);
				} else {
					dismissDialogSafely();
					showToastTextAsync(getString(R.string.error_creando_trip)+": "+resp.errors);
					showDialog(0);
					releaseWakeLock();
				}
				break;
			case 4:
				SimpleResponse mediaResponse = (SimpleResponse)responseObject;
				if (mediaResponse.success){
					showToastTextAsync(getString(R.string.media_cargado_ok)+": "+mediaResponse.url);
				} else {	
					// Failures are counted but do not stop the queue; a dialog reports them at the
					// end.
					failedFiles++;
					showToastTextAsync(getString(R.string.error_subiendo_media)+": "+mediaResponse.errors);
				}
				// Each reply, success or failure, counts as one finished file, so the counter
				// always reaches zero.
				pendingFiles--;
				if (pendingFiles==0){
					dismissDialogSafely();
					if (failedFiles>0) showDialog(1);
					releaseWakeLock();
				}
				else uploadNextFile();
				break;
			case 3:
				SimpleResponse gpxResponse = (SimpleResponse)responseObject;
				// The temp GPX is deleted whatever the result, since it is no longer needed after
				// the reply.
				if (tempFile!=null && tempFile.exists()) tempFile.delete();
				tempFile = null;
				if (gpxResponse.success){
					// Last step of the GPX chain; its reply is handled as case 2.
					client.completeTrip(user, password, tripId);
				} else {
					dismissDialogSafely();
					showToastTextAsync(getString(R.string.error_subiendo_trip)+": "+gpxResponse.errors);
					showDialog(0);
					releaseWakeLock();
				}
				break;
			case 2:
				SimpleResponse completeResponse = (SimpleResponse)responseObject;
				if (completeResponse.success){
					dismissDialogSafely();
					showToastResIdAsync(R.string.trip_cargado_ok);
				} else {
					dismissDialogSafely();
					showToastTextAsync(getString(R.string.error_cerrando_trip)+": "+completeResponse.errors);
					showDialog(0);
				}
				// The wake lock is released on both outcomes because the trip chain ends here.
				releaseWakeLock();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onTripReady() {
		nameField.setText(trip.name);
		descriptionField.setText(trip.description);
		// The reply is handled as case 0 and fills the type spinner.
		client.listActivities();
	}

	@Override
	public void initViews() {
		filesInfo = (TextView)findViewById(R.id.TVfiles);
		uploadButton = (Button) findViewById(R.id.Bt_uploadIMG);
		// Kept disabled until a trip has been created with image files attached.
		uploadButton.setEnabled(false);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUploadClick(v);
			}
		});
		visibilitySpinner = (Spinner) findViewById(R.id.Sp_privadoPublico);
		if (getPrivacySetting().equals("public"))visibilitySpinner.setSelection(1);
		typeSpinner = (Spinner) findViewById(R.id.Sp_tipoGPX);
		nameField = (EditText)findViewById(R.id.Et_nombreGPX);
		descriptionField = (EditText)findViewById(R.id.Et_historia);
		tagsField = (EditText)findViewById(R.id.Et_tags);
		((TextView)findViewById(R.id.mapa_world_view)).setText(getString(R.string.everytrail));
		// The client posts its replies to this activity's handler, which reaches onHandleMessage.
		client = new EveryTrailClient(this.handler);
		try{
			responseParser = new ResponseParser(); 
		} catch (Exception e){
			// Without a parser no reply can be read, so the activity closes.
			finish();
		}
	}

    @Override
    public void cancelUpload() {
        client.shutdown();
    }

    private void onUploadClick(View v) {
        startImageUpload();
    }

    /**
     * Cancelling the connecting dialog stops the client and releases the wake lock taken for the
     * trip upload.
     */
    private void onUploadConnectCanceled(DialogInterface dialog) {
        showToastResIdAsync(R.string.noconectandoET);
        client.shutdown();
        releaseWakeLock();
    }

    /**
     * Cancelling image uploads shows dialog 0, stops the client and releases the wake lock.
     */
    private void onDialogCanceled(DialogInterface dialog) {
        showDialog(0);
        client.shutdown();
        releaseWakeLock();
    }
}
