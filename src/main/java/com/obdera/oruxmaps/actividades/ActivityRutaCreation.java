/*
 * Edits the properties of a stored track and runs its per-track actions. onCreate reads the track
 * id and mode flags from the launching intent, loadTrack reads the track off the UI thread, and
 * onTrackReady either builds and fills the form or, in upload mode, uploads at once. Uploads and
 * online deletes go through the shared MultitrackingClient, whose replies return through uiHandler
 * to onHandleMessage; pendingAction tells that method which kind of reply to parse. Other buttons
 * open dialogs by id through showDialogById or start helper activities, and returnResult or
 * finishWithRefresh hand the edited track data back to the caller.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.integracion.ActivityDownloadTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityGpsies;
import com.obdera.oruxmaps.actividades.integracion.ActivityIbpIndex;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmaps.actividades.integracion.ActivityWikiRutas;

import java.io.File;
import java.util.List;
import java.util.Locale;

import pl.polidea.coverflow.CoverFlow;

import unnamed.ActionBarHelper;
import unnamed.ActivityModes;
import unnamed.AppSettings;
import unnamed.Attachment;
import unnamed.BuildFlags;
import unnamed.ConfirmDialog;
import unnamed.CoverFlowAdapter;
import unnamed.DeleteResponseParser;
import unnamed.DialogHelper;
import unnamed.DonateDialog;
import unnamed.LayoutDialogFragment;
import unnamed.LinkMovementHelper;
import unnamed.MultitrackUser;
import unnamed.MultitrackingClient;
import unnamed.PreferenceProfiles;
import unnamed.Track;
import unnamed.TrackBuilder;
import unnamed.TrackDatabase;
import unnamed.TrackShareHelper;
import unnamed.TrackTypeMap;
import unnamed.UploadResponseParser;
import unnamed.WptFolders;
import unnamed.Waypoint3;

/**
 * The Class ActivityRutaCreation.
 */


public class ActivityRutaCreation extends MiSherlockFragmentActivity {


	/**
	 * The Enum OnlineAction.
	 */
	public enum OnlineAction {

		/** The upload. */
		UPLOAD,
		/** The delete. */
		DELETE,
		/** The none. */
		NONE
	};

	/** The Constant UPLOAD. */
	private final static int UPLOAD = 20;
	
	/** The Constant EXPORT. */
	private final static int EXPORT = 21;
	
	/** The Constant DIALOG_UPLOAD_OM. */
	private final static int DIALOG_UPLOAD_OM = 19;
	
	/** The Constant DIALOG_ALTITUDE. */
	private final static int DIALOG_ALTITUDE = 18;
	
	/** The Constant DELETED. */
	private final static int DELETED = 666;

	/** The track. */
	public Track track;

	/** The name edit. */
	public EditText nameEdit;

	/** The descr edit. */
	public EditText descrEdit;

	/** The city edit. */
	public EditText cityEdit;

	/** The folder spinner. */
	public Spinner folderSpinner;
	
	/** The track type spinner. */
	public Spinner trackTypeSpinner;
	
	/** The difficulty spinner. */
	public Spinner difficultySpinner;
	
	/** The hr coef spinner. */
	public Spinner hrCoefSpinner;

	/** The upload mode. */
	public boolean uploadMode = false;
	
	/** The export end. */
	public boolean exportEnd = false;

	/** The refresh needed. */
	public boolean refreshNeeded = false;

	/** The upload photos. */
	public boolean uploadPhotos = false;
	
	/** The upload priority. */
	public int uploadPriority = 0;

	/** The ui handler. */
	public final Handler uiHandler = new ActivityHandler(this);
	
	/** The uploader. */
	public final MultitrackingClient uploader = new MultitrackingClient(uiHandler);
	/** The pending action. */
	public OnlineAction pendingAction = OnlineAction.NONE;

	
	/**
	 * The back key ends the screen through returnResult with RESULT_CANCELED, so the caller still
	 * gets the track's current fields. Because returnResult reads track, the track must already be
	 * loaded. Other keys go straight to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			returnResult(Activity.RESULT_CANCELED);

			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Each request code matches one launcher in this class: 1 from openWaypoints, 44 from
		// onIbpStatsClick and 66 from onEditTrackClick. Request 2 from openDownloadTracks has no
		// case, so its result is ignored.
		switch (requestCode) {

		case 1:
			// A 636 result is passed on to this screen's caller, and the screen closes, only when
			// it carries a non-empty wpts array; otherwise the screen stays open.
			if (resultCode == 636 && data != null) {
				long[] wpts = data.getLongArrayExtra("wpts");

				if ((wpts != null) && (wpts.length > 0)) {
					setResult(636, data);

					finish();
				}
			}
			// Result codes 686 and 575 are forwarded unchanged in the same way, but they need a
			// non-empty ruta array.
			if ((resultCode == 686) || (resultCode == 575)) {
				if (data != null) {
					long[] rutas = data.getLongArrayExtra("ruta");
					if ((rutas != null) && (rutas.length > 0)) {
						setResult(resultCode, data);
						finish();
					}

				}
			}

			break;
		case 44:
			// IBP index
			if (resultCode == RESULT_OK && data != null) {
				ActivityModes modeData = (ActivityModes) data.getSerializableExtra("ibpdata");
				if (modeData != null && modeData.defaultMode != null) {
					Button ibpStats = (Button) findViewById(R.id.bt_ibpstats);
					// The returned data is stored on the track before the button text is chosen,
					// so the label reflects whether setMapSource kept it.
					track.setMapSource(modeData);
					if (track.getMapSource() == null) {
						ibpStats.setText(R.string.ibp_stats_up);
					} else {
						ibpStats.setText(R.string.ibp_stats);
					}
					// The dialog text combines the mode code and name for the track's current
					// iconType with the stats summary, or with an empty line when stats is null.
					String info = getString(R.string.text_ibp, modeData.modeCode(modeData.modeName(track.iconType)),
							modeData.modeName(track.iconType)) + "\n" + (modeData.stats != null ? modeData.stats.formatSummary() : "");
					ConfirmDialog gc = ConfirmDialog.newInstance(info, false);
					gc.show(getSupportFragmentManager().beginTransaction(), "ibp", true);

				} else {
					// Missing ibpdata or a null defaultMode only shows an error toast.
					showToastResIdAsync(R.string.error_subiendo_trip);
				}
			}
			break;
		case 66: // edit route
			// Only an OK result with a tk_id of 0 or more is passed upward, as result code 222,
			// and this screen then closes.
			if (resultCode == Activity.RESULT_OK && (data != null) && (data.getLongExtra("tk_id", -1l) > -1l)) {
				setResult(222, data);
				finish();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When finishIfNotStarted returns true, the activity is already ending and nothing is
		// loaded.
		if (finishIfNotStarted()) {
			return;
		}

		// A missing track_id gives -1, which is still passed to the load. If the database returns
		// no track, onTrackReady closes the screen.
		long trackId = getIntent().getLongExtra("track_id", -1);
		uploadMode = getIntent().getBooleanExtra("upload", false);
		exportEnd = getIntent().getBooleanExtra("export_end", false);

		// Preferences are read before the load starts because upload mode uses uploadPhotos and
		// uploadPriority as soon as the track is ready.
		loadPreferences();
		startLoad(trackId);
	}

	/**
	 * Load preferences.
	 */
	public final void loadPreferences() {
		// Both values come from the current profile's preferences. up_pri is stored as text and
		// must parse as an integer, and it later serves as the position of the privacy spinner.
		SharedPreferences settings = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
		uploadPhotos = settings.getBoolean("up_fotos", false);
		uploadPriority = Integer.parseInt(settings.getString("up_pri", "0"));
	}

	/**
	 * Start load.
	 *
	 * @param trackId the track id
	 */
	public final void startLoad(final long trackId) {
		// The progress dialog stays up until onTrackReady dismisses it.
		showProgressDialog(getString(R.string.proceso_largo), null, false);

		// The database read runs on the app executor. loadTrack writes the track field there and
		// then posts onTrackReady to the UI thread, so no UI code reads track before it is set.
		Runnable task = () -> loadTrack(trackId);
		app.getExecutor().execute(task);
	}

	/**
	 * Load track.
	 *
	 * @param trackId the track id
	 */
	private void loadTrack(final long trackId) {

		track = TrackDatabase.getInstance().loadTrack(trackId, false, false, true, false);
		runOnUiThread(() -> onTrackReady());
	}

	/**
	 * On track ready.
	 */
	private void onTrackReady() {
		// If the user left while the track was loading, the posted callback does nothing.
		if (isFinishing()) {
			return;
		}
		dismissDialogSafely();
		if (track == null) {
			finish();
			return;
		}
		// In upload mode no layout is built and the form views stay null, because uploadTrack uses
		// only the stored options. Without the upload build flag or a valid profile, the screen
		// just closes.
		if (uploadMode) {
			if (BuildFlags.uploadAllowed && app.hasValidProfile()) {
				uploadTrack(uploadPhotos, uploadPriority);
			} else {
				finish();

			}
		} else {
			// buildLayout must run first because fillForm reads the views and spinners it assigns.
			buildLayout();
			fillForm(track);
		}
	}

	/**
	 * Open download tracks.
	 */
	public final void openDownloadTracks() {
		// This opens only for uploaded tracks (serverId > 0).
		if (track.serverId > 0) {
			Intent intent = new Intent(this, ActivityDownloadTracks.class);
			intent.putExtra("idTrack", track.serverId);

			startActivityForResult(intent, 2);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item with id Menu.FIRST carries the ko icon and cancels in onOptionsItemSelected,
		// while the Menu.NONE item carries the ok icon and saves. The altIcons setting picks the
		// icon set.
		SubMenu subMenuUp = menu.addSubMenu(Menu.FIRST, Menu.FIRST, 0, "");
		MenuItem mi_ok = subMenuUp.getItem();
		mi_ok.setIcon((app.settings.altIcons) ? R.drawable.botones_kox : R.drawable.botones_ko);
		mi_ok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu subMenuDown = menu.addSubMenu(Menu.NONE, Menu.NONE, 0, "");
		MenuItem mi_cancel = subMenuDown.getItem();
		mi_cancel.setIcon((app.settings.altIcons) ? R.drawable.botones_okx : R.drawable.botones_ok);
		mi_cancel.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case Menu.FIRST:
			finishWithAction("cancel");
			break;

		case Menu.NONE:
			finishWithAction("ok");
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finish with action.
	 *
	 * @param event the event
	 */
	public final void finishWithAction(String event) {

		int result;
		// With no loaded track, or in upload mode, there is no form to read, so the screen closes
		// without a result.
		if (track == null || uploadMode) {
			finish();
			return;
		}

		// Any event other than ok counts as cancel.
		if (event.equals("ok")) {
			// grabar datos
			result = Activity.RESULT_OK;
			// On ok the form fields are copied into the track and saved. Unlike saveForm, this
			// path also stores the heart rate coefficient.
			track.name = nameEdit.getText().toString();
			track.description = descrEdit.getText().toString();
			track.city = cityEdit.getText().toString();
			track.difficulty = difficultySpinner.getSelectedItemPosition();
			track.label = folderSpinner.getSelectedItem().toString();
			String t = (trackTypeSpinner.getSelectedItem()).toString();
			// If the type lookup throws, the track gets type 0.
			try {
				track.iconType = TrackTypeMap.getNameToValue().get(t);
			} catch (Exception e) {
				track.iconType = 0;
			}
			int coefHrSelectedPosition = hrCoefSpinner.getSelectedItemPosition();
			String[] coef_val = getResources().getStringArray(R.array.entries_list_hr_coef_val);
			// scale packs both the spinner position and its coefficient: position times 100 plus
			// the value from entries_list_hr_coef_val. For example, position 2 with a value of 1.5
			// gives 201.5, and fillForm recovers position 2 as (int) 201.5 / 100. This holds while
			// each value is below 100.
			track.scale = Float.parseFloat(coef_val[coefHrSelectedPosition]) + (float) coefHrSelectedPosition * 100f;
			track.saveRecordAsync();
		} else {
			result = Activity.RESULT_CANCELED;
		}

		// The export at the end runs for both ok and cancel, but only when a routes folder is set
		// and the caller asked for it with export_end.
		if (app.settings.dirRoutes.length() > 0 && exportEnd) {
			track.exportAsync(null);
		}
		returnResult(result);
	}

	/**
	 * Delete track.
	 */
	private void deleteTrack() {
		// A track with waypoints first asks through dialog 16, whose answer decides the persist
		// flag. A track without waypoints goes straight to finishWithRefresh(true).
		if (track.firstWaypoint() != null) {
			// track has > 0 waypoints
			showDialogById(16);
		} else {
			finishWithRefresh(true);
		}

	}

	/**
	 * Gets the track.
	 *
	 * @return the track
	 */
	public static Track getTrack(ActivityRutaCreation target) {
		// These static accessors let AltitudeTask and the upload thread in uploadTrack read and
		// change this activity's state.
		return target.track;
	}

	/**
	 * Sets the pending action.
	 *
	 * @param action the new pending action
	 */
	public static OnlineAction setPendingAction(ActivityRutaCreation target, OnlineAction action) {
		// The upload thread sets UPLOAD through this method before calling uploadKmz, so the reply
		// is parsed as an upload.
		target.pendingAction = action;
		return action;
	}

	/**
	 * Gets the uploader.
	 *
	 * @return the uploader
	 */
	public static MultitrackingClient getUploader(ActivityRutaCreation target) {
		return target.uploader;
	}

	/**
	 * Checks if is upload mode.
	 *
	 * @return true, if is upload mode
	 */
	public static boolean isUploadMode(ActivityRutaCreation target) {
		return target.uploadMode;
	}

	/**
	 * Sets the track and fill.
	 *
	 * @param track the new track and fill
	 */
	public static void setTrackAndFill(ActivityRutaCreation target, Track track) {
		// fillForm also replaces the activity's track with the given one, which is how the track
		// recomputed by AltitudeTask becomes current.
		target.fillForm(track);
	}

	/**
	 * Sets the refresh flag.
	 *
	 * @param refresh the new refresh flag
	 * @return the refresh flag
	 */
	public static boolean setRefreshNeeded(ActivityRutaCreation target, boolean refresh) {
		// AltitudeTask sets this flag after changing altitudes, and returnResult and
		// finishWithRefresh pass it back as refresh.
		target.refreshNeeded = refresh;
		return refresh;
	}

	/**
	 * Apply altitude dialog.
	 *
	 * @param dialog the dialog
	 */
	private void applyAltitudeDialog(LayoutDialogFragment dialog) {

		// AltitudeTask checks the radio buttons in the order DEM, alternative, filter. The
		// checkbox is passed as its persisted flag, and the spinner text as the smoothing value.
		View dialogLayout = dialog.getContentView();

		final CheckBox ck_filtro = (CheckBox) dialogLayout.findViewById(R.id.checkBox1);
		final RadioButton rb_dem = (RadioButton) dialogLayout.findViewById(R.id.rb_dem);
		final RadioButton rb_old = (RadioButton) dialogLayout.findViewById(R.id.rb_alternative);
		final RadioButton rb_smooth = (RadioButton) dialogLayout.findViewById(R.id.rb_filter);
		final Spinner sp_smooth = (Spinner) dialogLayout.findViewById(R.id.sp_filter);

		AltitudeTask tsk = new AltitudeTask(this, rb_dem.isChecked(), rb_old.isChecked(),
				rb_smooth.isChecked(), sp_smooth.getSelectedItem().toString(), ck_filtro.isChecked());
		// The task gets the current track only for its dbId and reloads the track from the
		// database in the background.
		final AsyncTask<Track, Void, Track> task = tsk.execute(track);

		// The dialog is shown after execute, but onPostExecute runs on the UI thread only after
		// this method returns, so it cannot dismiss the dialog before it appears. Cancelling the
		// dialog cancels the task.
		showProgressDialog(getString(R.string.proceso_largo), (DialogInterface di) -> cancelTask(task, di), false);

	}

	/**
	 * Cancel task.
	 *
	 * @param task the task
	 * @param di the di
	 */
	public static void cancelTask(AsyncTask<Track, Void, Track> task, DialogInterface di) {
		// cancel(true) also interrupts the worker. A cancelled AsyncTask calls onCancelled rather
		// than onPostExecute, and AltitudeTask checks isCancelled before returning the changed
		// track.
		task.cancel(true);
	}


	/**
	 * On upload serrvice choice.
	 *
	 * @param dialog the dialog
	 * @param which the which
	 */
	private void onUploadServiceChoice(DialogInterface dialog, int which) {
		Intent intent = null;
		// which is the position in entries_list_track_upload. Positions 2 and 5 both open
		// ActivityTrainingstagebuch, with 5 adding the velohero flag. Positions outside 0 to 6
		// open nothing.
		switch (which) {
		case 0:
			intent = new Intent(this, ActivityGpsies.class);
			break;
		case 1:
			intent = new Intent(this, ActivityMapMyTracks.class);
			break;
		case 2:
			intent = new Intent(this, ActivityTrainingstagebuch.class);
			break;
		case 3:
			intent = new Intent(this, ActivityWikiRutas.class);
			break;
		case 6:
			intent = new Intent(this, ActivityStrava.class);
			intent.putExtra("title", track.name);
			intent.putExtra("descr", track.description);
			break;
		case 4:
			intent = new Intent(this, ActivityOsm2.class);
			intent.putExtra("descr", track.description);
			break;
		case 5:
			intent = new Intent(this, ActivityTrainingstagebuch.class);
			intent.putExtra("velohero", true);
			break;
		default:
		}
		if (intent != null) {
			// Every started service screen gets the track's database id.
			intent.putExtra("track_id", track.dbId);
			startActivity(intent);
		}

	}

	/**
	 * Read upload dialog.
	 *
	 * @param dialog the dialog
	 */
	private void readUploadDialog(LayoutDialogFragment dialog) {

		// The chosen options are kept in the fields so the next upload dialog starts from them.
		// saveForm then copies the form into the track and starts the upload.
		CheckBox cb_fotos = (CheckBox) dialog.getContentViewById(R.id.cb_up_fotos);
		uploadPhotos = cb_fotos.isChecked();

		Spinner sp_pri = (Spinner) dialog.getContentViewById(R.id.sp_pripub);
		uploadPriority = sp_pri.getSelectedItemPosition();

		saveForm();
	}

	/**
	 * On export choice.
	 *
	 * @param dialog the dialog
	 * @param which the which
	 */
	private void onExportChoice(DialogInterface dialog, int which) {

		// which indexes the export list chosen in showDialogById. Positions 0 to 5 are passed as
		// the export format index to exportTrackAndShare, 6 opens the stats capture screen, and 7
		// shares the time by email using the server id.
		switch (which) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			TrackShareHelper.exportTrackAndShare(track.dbId, which);
			break;
		case 6:
			Intent intent = new Intent(this, ActivityCaptureStats.class);
			intent.putExtra("track", track.dbId);
			startActivity(intent);
			break;
		case 7:
			TrackShareHelper.shareTimeByEmail(this, track.serverId);
			break;
		}

	}

	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity act) {

		// uiHandler delivers uploader replies here, and pendingAction, set just before each
		// request, tells an upload reply from a delete reply. It is reset at once, and any message
		// arriving while it is not UPLOAD goes to the delete branch.
		if (pendingAction == OnlineAction.UPLOAD) {
			pendingAction = OnlineAction.NONE;
			String response = msg.getData().getString("RESPONSE");
			boolean mError2 = false;
			UploadResponseParser xrp = new UploadResponseParser();
			UploadResponseParser.Result result = null;
			try {
				result = xrp.parse(response);
			} catch (Exception e2) {
				mError2 = true;
			}

			// The progress dialog is closed whether or not the reply parsed.
			dismissDialogSafely();
			// An unparseable reply also cancels the client. In upload mode the screen closes,
			// since there is no form to return to.
			if (mError2 || result == null) {
				uploader.cancel();
				app.showResourceMessage(R.string.om_uploaded_track_ko, Toast.LENGTH_LONG);
				if (uploadMode) {
					finish();
				}
				return;
			}
			if (result.code == 0) {
				// A positive serverId is what marks the track as uploaded for the button
				// visibility, deleteOnline and openDownloadTracks.
				track.serverId = result.id;

				// update id og track
				app.showResourceMessage(R.string.om_uploaded_track_ok, Toast.LENGTH_LONG);
				MultitrackUser mt = app.getProfile();
				// The account nick and id are kept in userName and lastSaveTime, which
				// returnResult hands back as "user" and "userid".
				track.userName = mt.nick;
				track.lastSaveTime = mt.userId;
				track.saveRecordAsync();

				if (uploadMode) {
					finish();
				} else {
					findViewById(R.id.bt_delete_om).setVisibility(View.VISIBLE);
					findViewById(R.id.bt_up_om).setVisibility(View.GONE);
					findViewById(R.id.bt_details_om).setVisibility(View.VISIBLE);
				}

			} else {
				// A non-zero code indexes mt_errors, and a code past its end falls back to the
				// generic failure message. For example, with a three-entry array, code 2 shows the
				// third message and code 3 the generic one.
				String[] results = getResources().getStringArray(R.array.mt_errors);
				if (result.code < results.length) {
					app.showMessage(results[result.code], Toast.LENGTH_LONG);
				} else {
					app.showResourceMessage(R.string.om_uploaded_track_ko, Toast.LENGTH_LONG);
				}
				if (uploadMode) {
					finish();
				}

			}
		} else {
			pendingAction = OnlineAction.NONE;
			String response = msg.getData().getString("RESPONSE");
			DeleteResponseParser xrp = new DeleteResponseParser();

			// For delete replies the dialog is closed before parsing, and a parse exception only
			// shows an error toast.
			dismissDialogSafely();
			DeleteResponseParser.Result result = null;
			try {
				result = xrp.parse(response);
			} catch (Exception e2) {
				showToastResIdAsync(R.string.error_irrecuperable2);
				return;
			}
			if (result.code == 0) {
				// Resetting to -1 makes every serverId check in this class treat the track as not
				// uploaded.
				track.serverId = -1;
				track.userName = null;
				track.saveRecordAsync();
				// After a delete, the upload button returns only if showUpButton allows it,
				// matching the rules in fillForm.
				findViewById(R.id.bt_delete_om).setVisibility(View.GONE);
				findViewById(R.id.bt_up_om).setVisibility(
						(BuildFlags.showUpButton) ? View.VISIBLE : View.GONE);
				findViewById(R.id.bt_details_om).setVisibility(View.GONE);

			} else {
				// Error codes past the end of mt_errors show nothing.
				String[] results = getResources().getStringArray(R.array.mt_errors);
				if (result.code < results.length) {
					showToastTextAsync(results[result.code]);
					return;
				}
			}

		}

	}

	/**
	 * On delete confirmed.
	 */
	private void onDeleteConfirmed() {
		finishWithRefresh(true);

	}

	/**
	 * On delete declined.
	 */
	private void onDeleteCancelled() {

		finishWithRefresh(false);
	}

	/**
	 * Finish with refresh.
	 *
	 * @param persist the persist
	 */
	public final void finishWithRefresh(boolean persist) {
		// The track is saved with persist as the second argument to saveAsync before the result is
		// set. The caller gets result code DELETED (666) with only the refresh flag, not the track
		// fields that returnResult adds.
		track.saveAsync(null, persist);
		Intent returnIntent = new Intent();

		returnIntent.putExtra("refresh", refreshNeeded);
		setResult(DELETED, returnIntent);
		finish();
	}

	/**
	 * Show dialog by id.
	 *
	 * @param id the id
	 */
	public final void showDialogById(int id) {

		// Ids 6 and 16 are the delete confirmations. The named constants cover the altitude,
		// upload options, upload service and export dialogs, and each fragment dialog is shown
		// with the tag creator.
		if (id == DIALOG_ALTITUDE) {
			LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.dialog_altitude, true, true, true);
			dialog.setOkListener(() -> applyAltitudeDialog(dialog));
			dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		} else if (id == 6) {

			ConfirmDialog gc = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			// Confirming this first prompt goes to deleteTrack, which may ask again through dialog
			// 16 when the track has waypoints.
			gc.setOkListener(() -> deleteTrack());
			gc.show(getSupportFragmentManager().beginTransaction(), "creator", true);

		} else if (id == 16) {

			ConfirmDialog gc = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_wpts), true);
			gc.setOkListener(() -> onDeleteConfirmed());
			// Both answers end the screen: OK with persist true, cancel with false.
			gc.setOnCancel(() -> onDeleteCancelled());
			gc.show(getSupportFragmentManager().beginTransaction(), "creator", true);

		} else if (id == DIALOG_UPLOAD_OM) {
			LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.upload_om, true, true, true);
			dialog.setOkListener(() -> readUploadDialog(dialog));
			// initUploadDialog presets the widgets once the layout is inflated, and OK hands them
			// to readUploadDialog.
			dialog.setContentInflatedListener((View dialogLayout) -> initUploadDialog(dialogLayout));
			dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		} else if (id == UPLOAD) {
			DialogHelper helper = new DialogHelper();
			helper.createDialogFromResource(this,
					(DialogInterface dialog, int which) -> onUploadServiceChoice(dialog, which),
					R.array.entries_list_track_upload).show();

		} else if (id == EXPORT) {
			DialogHelper helper = new DialogHelper();
			// A server id of 0 or more picks the second export list. -1 marks a track that is not
			// uploaded and picks the first.
			helper.createDialogFromResource(this, (DialogInterface dialog, int which) -> onExportChoice(dialog, which),
					(track.serverId > -1) ? R.array.entries_list_export_tracks2 : R.array.entries_list_export_tracks1)
					.show();

		}

	}

	/**
	 * Inits the upload dialog.
	 *
	 * @param dialogLayout the dialog layout
	 */
	private void initUploadDialog(View dialogLayout) {
		// The photo checkbox is shown only if some waypoint has an image attachment, and the scan
		// stops at the first one found.
		boolean hasAnyPhoto = false;
		List<Waypoint3> wpts = track.getWaypoints();
		for (Waypoint3 wpt : wpts) {
			List<Attachment> info = wpt.getPoints();
			for (Attachment attach : info) {
				if (attach.type.equals(Attachment.ImageType.IMAGEN)) {
					hasAnyPhoto = true;
					break;
				}
			}
			if (hasAnyPhoto) {
				break;
			}
		}

		CheckBox cb_fotos = (CheckBox) dialogLayout.findViewById(R.id.cb_up_fotos);
		cb_fotos.setVisibility((hasAnyPhoto) ? View.VISIBLE : View.GONE);
		// The checked state is restored from uploadPhotos even when the box is hidden, and
		// readUploadDialog reads it either way.
		cb_fotos.setChecked(uploadPhotos);

		Spinner sp_pri = (Spinner) dialogLayout.findViewById(R.id.sp_pripub);
		// uploadPriority is used as the spinner position here and is read back as a position in
		// readUploadDialog.
		sp_pri.setSelection(uploadPriority);

	}

	/**
	 * Open stats.
	 */
	public final void openStats() {

		Intent intent = new Intent(this, ActivityStats.class);
		intent.putExtra("track", track.dbId);
		startActivity(intent);
	}

	/**
	 * Delete online.
	 */
	public final void deleteOnline() {

		// Only uploaded tracks (positive server id) can be deleted online; otherwise the call does
		// nothing.
		if (track.serverId > 0) {
			showProgressDialog(getString(R.string.conectando_),(DialogInterface di) -> onUploadCancelled(di), false);
			
			MultitrackUser mt = app.getProfile();

			// pendingAction is set before the request so onHandleMessage parses the reply as a
			// delete result.
			pendingAction = OnlineAction.DELETE;
			uploader.deleteTrack(mt.user, mt.password,
					String.valueOf(track.serverId), Locale.getDefault().getLanguage());
		}

	}

	/**
	 * On upload cancelled.
	 *
	 * @param dialog the dialog
	 */
	private void onUploadCancelled(DialogInterface dialog) {
		// Cancelling the connect dialog stops the client and clears pendingAction, but the screen
		// stays open.
		app.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
		uploader.cancel();
		pendingAction = OnlineAction.NONE;
	}

	/**
	 * On uploading dialog cancelled: stops the upload and closes the screen.
	 *
	 * @param dialog the dialog
	 */
	private void onUploadAborted(DialogInterface dialog) {
		app.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
		pendingAction = OnlineAction.NONE;
		uploader.cancel();
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Show uploading dialog.
	 */
	public final void showUploadingDialog() {
		showProgressDialog(getString(R.string.uploading_om), (DialogInterface di) -> onUploadAborted(di), false);
	}

	/**
	 * Save form.
	 */
	public final void saveForm() {
		// Copies the same form fields as finishWithAction, but not the heart rate coefficient, and
		// does not save the record. The upload then uses the options stored in uploadPhotos and
		// uploadPriority.
		track.name = nameEdit.getText().toString();
		track.description = descrEdit.getText().toString();
		track.city = cityEdit.getText().toString();
		track.difficulty = (difficultySpinner.getSelectedItemPosition());
		track.label = folderSpinner.getSelectedItem().toString();
		String t = (trackTypeSpinner.getSelectedItem()).toString();
		try {
			track.iconType = TrackTypeMap.getNameToValue().get(t);
		} catch (Exception e) {
			track.iconType = 0;
		}

		uploadTrack(uploadPhotos, uploadPriority);

	}

	/**
	 * Upload track.
	 *
	 * @param hasPhotos the has photos
	 * @param privacyPublic the privacy public
	 */
	public final void uploadTrack(final boolean hasPhotos, final int privacyPublic) {

		// The uploading dialog is shown on the calling thread before the work thread starts. Its
		// cancel path aborts the upload and closes the screen.
		showUploadingDialog();

		new Thread() {

			@Override
			public void run() {

				String fileName = null;
				// The work thread writes the track to a file first. Only when that file exists is
				// its path stored on the track and the upload sent.
				Track tk = TrackBuilder.build(getTrack(ActivityRutaCreation.this), 2, app.settings.defaultFormat, true, true, hasPhotos, true, false);
				if (tk != null && tk.getFilePath() != null && new File(tk.getFilePath()).exists()) {
					fileName = tk.getFilePath();
					ActivityRutaCreation.getTrack(ActivityRutaCreation.this).setFilePath(fileName);
				} else {
					// When the file is missing, the screen closes only in upload mode, through
					// finishUi on the UI thread.
					app.showResourceMessage(R.string.om_uploaded_track_ko, Toast.LENGTH_LONG);
					dismissDialogSafely();
					if(ActivityRutaCreation.isUploadMode(ActivityRutaCreation.this))
					runOnUiThread(() -> this.finishUi());
					return;
				}

				MultitrackUser mt = app.getProfile();

				// UPLOAD is set before uploadKmz so the reply reaches the upload branch of
				// onHandleMessage.
				setPendingAction(ActivityRutaCreation.this, OnlineAction.UPLOAD);

				// Difficulty, the privacy value and the track type go out as decimal strings,
				// together with the device language.
				ActivityRutaCreation.getUploader(ActivityRutaCreation.this).uploadKmz(mt.user,
						mt.password, Locale.getDefault().getLanguage(), String.valueOf(ActivityRutaCreation.getTrack(ActivityRutaCreation.this).difficulty),
						String.valueOf(privacyPublic), String.valueOf(ActivityRutaCreation.getTrack(ActivityRutaCreation.this).iconType), new File(fileName));
			}
			
			private void finishUi()
			{
				// Skips finish when the activity is already finishing.
				if (!isFinishing())
					finish();
			}

		}.start();

	}

	/**
	 * Return result.
	 *
	 * @param result the result
	 */
	public final void returnResult(int result) {

		// The launching intent is reused as the result, so its own extras go back to the caller
		// along with the track fields. ibpdata is added only when present.
		Intent in = getIntent();

		in.putExtra("nombre", track.name);
		in.putExtra("descripcion", track.description);
		in.putExtra("ciudad", track.city);
		in.putExtra("idServer", track.serverId);
		in.putExtra("user", track.userName);
		in.putExtra("userid", track.lastSaveTime);
		in.putExtra("tipo", track.iconType);
		in.putExtra("dificultad", track.difficulty);
		in.putExtra("folder", track.label);
		if (track.getMapSource() != null) {
			in.putExtra("ibpdata", track.getMapSource());
		}
		in.putExtra("refresh", refreshNeeded);

		setResult(result, in);
		finish();
	}

	/**
	 * Fill form.
	 *
	 * @param track the t
	 */
	public final void fillForm(Track track) {
		// Replacing the track field here keeps the form in step with the track that the rest of
		// the class uses.
		this.track = track;
		String[] temp = null;

		// Null text fields leave the current text in place rather than clearing it.
		if (track.name != null) {
			nameEdit.setText(track.name);
		}
		if (track.description != null) {
			descrEdit.setText(track.description);
		}
		if (track.city != null) {
			cityEdit.setText(track.city);
		}

		TextView tvDate = (TextView) findViewById(R.id.fecha);
		tvDate.setText(track.getDate().toString());

		// Folders are reloaded in the same order buildLayout gave the spinner adapter, so the
		// index found here is the spinner position. A label not in the list leaves the selection
		// unchanged.
		temp = WptFolders.loadFolders(false);
		for (int i = 0; i < temp.length; i++) {
			if (temp[i].equals(track.label)) {
				folderSpinner.setSelection(i, true);
				break;
			}
		}

		// difficulty is stored as a spinner position and used directly.
		trackTypeSpinner.setSelection(TrackTypeMap.indexOfValue(track.iconType));

		difficultySpinner.setSelection(track.difficulty);

		// The cast binds before the division, so a scale of 201.5 becomes 201 and then position 2.
		int hr_c = (int) track.scale / 100;
		hrCoefSpinner.setSelection(hr_c);

		// The cover flow is set up only outside upload mode.
		if (!uploadMode) {
			CoverFlow coverFlow = (CoverFlow) findViewById(R.id.coverflow);
			setupCoverFlow(coverFlow);
		}
		Button bt_delete_om = (Button) findViewById(R.id.bt_delete_om);
		Button bt_up_om = (Button) findViewById(R.id.bt_up_om);
		Button bt_details_om = (Button) findViewById(R.id.bt_details_om);

		// serverId > 0 marks an uploaded track. The build flags below can still hide these buttons,
		// so they are applied afterwards.
		if (track.serverId > 0) {
			// uploaded track
			bt_up_om.setVisibility(View.GONE);
			bt_delete_om.setVisibility(View.VISIBLE);
			bt_details_om.setVisibility(View.VISIBLE);

		} else {
			bt_delete_om.setVisibility(View.GONE);
			bt_details_om.setVisibility(View.GONE);
			bt_up_om.setVisibility(View.VISIBLE);
		}

		// Any of the limited build flags hides all three online buttons, overriding the server id
		// check above.
		if (BuildFlags.limitedF || BuildFlags.limitedD || BuildFlags.limitedE || BuildFlags.limitedA || BuildFlags.limitedH) {
			bt_delete_om.setVisibility(View.GONE);
			bt_up_om.setVisibility(View.GONE);
			bt_details_om.setVisibility(View.GONE);

		}
		if (!BuildFlags.showUpButton) {
			bt_up_om.setVisibility(View.GONE);
		}

		ImageButton bt_wpt = ((ImageButton) findViewById(R.id.bt_wpts));

		// Tracks without waypoints hide the waypoint button; otherwise the button opens the
		// waypoint list.
		if (track.getWaypoints().size() > 0) {
			bt_wpt.setOnClickListener((View v) -> onWaypointsClick(v));

		} else {
			bt_wpt.setVisibility(View.GONE);
		}

		Button ibpStats = (Button) findViewById(R.id.bt_ibpstats);
		if (track.getMapSource() == null) {
			ibpStats.setText(R.string.ibp_stats_up);
		} else {
			ibpStats.setText(R.string.ibp_stats);
		}
		Button colorPicker = (Button) findViewById(R.id.color_picker_view);
		if (track.getSegments().size() > 0) {
			// The first segment's strokeColor field holds the track colour; onColorPicked writes the
			// picked colour into every segment's strokeColor.
			colorPicker.setBackgroundColor(track.getSegments().get(0).strokeColor);
		}

	}

	public final void setupCoverFlow(CoverFlow coverFlow) {
		final CoverFlowAdapter coverFlowAdapter = new CoverFlowAdapter(track.getWaypoints(), app.settings.zoomScale * 100, app.settings.zoomScale * 100);
		final int positions = coverFlowAdapter.getCount();
		if (positions > 0) {
			coverFlow.setAdapter(coverFlowAdapter);
			// With two or more items, the second is selected at start; with one item, the first.
			int pos = positions < 2 ? 0 : 1;
			coverFlow.setSelection(pos, true);
			setupCoverFlowListeners(coverFlow);
			coverFlow.setVisibility(View.VISIBLE);
		} else {
			coverFlow.setVisibility(View.GONE);
		}
	}

	public final void setupCoverFlowListeners(CoverFlow coverFlow) {
		// Clicking an item opens its attachment, and the selection listener does nothing.
		coverFlow.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> onCoverItemClick(coverFlow, parent, view, position, id));

		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

	}

	private void onCoverItemClick(CoverFlow coverFlow, AdapterView<?> parent, View view, int position, long id) {
		CoverFlowAdapter adapter = (CoverFlowAdapter) coverFlow.getAdapter();
		Attachment giwp = adapter.getAttachment(position);
		// Positions without an attachment are ignored.
		if (giwp != null) {
			giwp.open(this);
		}
	}
	

	public final void buildLayout() {

		// All view fields used by fillForm, saveForm and finishWithAction are assigned here, so
		// this method must run before any of them.
		setContentView(R.layout.aw_track_creation);
		setActionBarAppName();
		nameEdit = (EditText) findViewById(R.id.Et_name);
		descrEdit = (EditText) findViewById(R.id.Et_descr);
		cityEdit = (EditText) findViewById(R.id.Et_ciudad);
		CheckBox cb_show_track = (CheckBox) findViewById(R.id.cb_again);

		// The listener is attached before setChecked. If the stored setting changes the box state,
		// the listener writes the same value back to the settings and the profile preferences.
		cb_show_track.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> onShowTrackChanged(buttonView, isChecked));

		cb_show_track.setChecked(app.settings.showTrack);

		// The folder list fixes the spinner positions that fillForm matches against track.label.
		String[] temp = WptFolders.loadFolders(false);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.myspinnertextview, temp);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderSpinner = (Spinner) findViewById(R.id.folder);
		folderSpinner.setAdapter(adapter);

		trackTypeSpinner = (Spinner) findViewById(R.id.Sp_TipoTrack);
		difficultySpinner = (Spinner) findViewById(R.id.sp_diff);
		hrCoefSpinner = (Spinner) findViewById(R.id.sp_coef);

		ImageButton bt_stats = (ImageButton) findViewById(R.id.bt_stats);
		bt_stats.setOnClickListener((View v) -> onStatsClick(v));
		bt_stats.setImageResource((app.settings.altIcons) ? R.drawable.botones_stats2x : R.drawable.botones_stats2);

		ImageButton bt_delete = (ImageButton) findViewById(R.id.bt_delete);
		bt_delete.setOnClickListener((View v) -> onDeleteClick(v));
		bt_delete
				.setImageResource((app.settings.altIcons) ? R.drawable.botones_papelerax : R.drawable.botones_papelera);

		ImageButton bt_edit = (ImageButton) findViewById(R.id.bt_edit);
		bt_edit.setOnClickListener(v -> onEditTrackClick(v));
		bt_edit.setImageResource((app.settings.altIcons) ? R.drawable.botones_editx : R.drawable.botones_edit);

		ImageButton bt_upload_to = (ImageButton) findViewById(R.id.bt_upload_to);
		bt_upload_to.setOnClickListener((View v) -> onUploadToClick(v));
		bt_upload_to.setImageResource((app.settings.altIcons) ? R.drawable.botones_upx : R.drawable.botones_up);

		ImageButton bt_share = (ImageButton) findViewById(R.id.bt_share);
		bt_share.setOnClickListener((View v) -> onShareClick(v));
		bt_share.setImageResource((app.settings.altIcons) ? R.drawable.botones_mail_attachmentx : R.drawable.botones_mail_attachment);

		Button bt_delete_om = (Button) findViewById(R.id.bt_delete_om);
		Button bt_up_om = (Button) findViewById(R.id.bt_up_om);
		Button bt_details_om = (Button) findViewById(R.id.bt_details_om);

		bt_delete_om.setOnClickListener((@SuppressWarnings("unused") View v) -> onDeleteOmClick(v));
		bt_up_om.setOnClickListener((View v) -> onUploadOmClick(v));
		bt_details_om.setOnClickListener((View v) -> onDetailsClick(v));
		ImageButton wpts = ((ImageButton) findViewById(R.id.bt_wpts));
		wpts.setImageResource((app.settings.altIcons) ? R.drawable.botones_bar_wptx : R.drawable.botones_bar_wpt);

		View alt = findViewById(R.id.bt_alts);
		alt.setOnClickListener((View v) -> onAltitudeClick(v));

		Button ibpStats = ((Button) findViewById(R.id.bt_ibpstats));
		ibpStats.setVisibility(View.VISIBLE);
		ibpStats.setOnClickListener((View v) -> onIbpStatsClick(v));
		Button colorPicker = (Button) findViewById(R.id.color_picker_view);
		

		// The button is passed in so the dismiss callback can repaint it.
		colorPicker.setOnClickListener((View v) -> onColorPickerClick(colorPicker, v));

		TextView content = (TextView) findViewById(R.id.text2);
		content.setMovementMethod(LinkMovementHelper.getInstance());

		// The screen orientation is locked once the layout is ready.
		ActionBarHelper.lockOrientation(this);

	}

	private void onEditTrackClick(@SuppressWarnings("unused") View v) {
		Intent intent = new Intent(this, ActivityRouteEditor.class);
		intent.putExtra("cuadrado", false);
		intent.putExtra("track", track.dbId);

		// The track's start (startLatitude, startLongitude) goes to the editor as the
		// "lat" and "lon" extras. The result arrives with request code 66.
		intent.putExtra("lat", track.startLatitude);
		intent.putExtra("lon", track.startLongitude);
		startActivityForResult(intent, 66);
	}

	private void onShareClick(@SuppressWarnings("unused") View v) {
		showDialogById(EXPORT);
	}

	private void onUploadToClick(@SuppressWarnings("unused") View v) {
		Activity activity = this;
		// This button shows the donation dialog with the only_donate2 message.
		DonateDialog.show(activity, null, false, getString(R.string.only_donate2));
		
	}

	private void onDeleteClick(@SuppressWarnings("unused") View v) {
		showDialogById(6);
	}

	private void onDeleteOmClick(@SuppressWarnings("unused") View v) {
		deleteOnline();

	}

	private void onDetailsClick(@SuppressWarnings("unused") View v) {
		openDownloadTracks();
	}

	private void onAltitudeClick(@SuppressWarnings("unused") View v) {
		showDialogById(DIALOG_ALTITUDE);

	}

	private void onStatsClick(@SuppressWarnings("unused") View v) {
		openStats();

	}

	private void onWaypointsClick(@SuppressWarnings("unused") View v) {
		openWaypoints();

	}

	public final void openWaypoints() {
		// newWaypointList chooses between the two waypoint list screens. The lat and lon extras of
		// the launching intent are passed on, 0 when absent, and the result returns with request
		// code 1.
		Intent intent = new Intent(this, (app.settings.newWaypointList) ? ActivityWaypoints2.class : ActivityWaypoints.class);

		intent.putExtra("track", track.dbId);
		intent.putExtra("lat", getIntent().getDoubleExtra("lat", 0d));
		intent.putExtra("lon", getIntent().getDoubleExtra("lon", 0d));

		startActivityForResult(intent, 1);
	}

	private void onUploadOmClick(@SuppressWarnings("unused") View v) {
		
		// donateOnly builds only show a message. Otherwise a valid profile opens the upload
		// options dialog, and a missing one sends the user to log in.
		if(BuildFlags.donateOnly)
		{
			showToastResIdAsync(R.string.only_donate2);
		}
		else if (app.hasValidProfile()) {
			showDialogById(DIALOG_UPLOAD_OM);

		} else {
			showToastResIdAsync(R.string.no_user_om);
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivity(intent);
		}

	}

	private void onIbpStatsClick(@SuppressWarnings("unused") View v) {

		// With stored IBP data, the full analysis page opens in a browser. Without it,
		// ActivityIbpIndex computes the index and returns with request code 44.
		if (track.getMapSource() != null) {
			String ln = java.util.Locale.getDefault().getLanguage();
			String metrica = "i";
			// A distance factor of exactly 0.001 or 1 selects metric units in the query; any other
			// value sends imperial.
			if (app.settings.distanceFactor == 0.001 || app.settings.distanceFactor == 1) {
				metrica = "m";
			}
			String mode = trackTypeSpinner.getSelectedItem().toString();
			int modeVal = 0;
			try {
				// If the lookup for the selected type throws, mode 0 is used.
				modeVal = TrackTypeMap.getNameToValue().get(mode);
			} catch (Exception e) {
			}
			String modeUrl = ActivityModes.toUrlMode(modeVal);
			String url = String.format(Locale.US, "https://www.ibpindex.com/ibpindex/ibp_analisis_completo.php?REF=%s&LAN=%s&SMD=%s%s",
					track.getMapSource().label, ln, metrica, modeUrl);
			Intent ibpResult = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// A failure to start the viewer, such as no app handling the link, is ignored.
			try {
				startActivity(ibpResult);
			} catch (Exception e) {
			}
		} else {
			Intent intent = new Intent(this, ActivityIbpIndex.class);
			intent.putExtra("track_id", track.dbId);
			startActivityForResult(intent, 44);
		}

	}

	private void onColorPicked(com.att.preference.colorpicker.ColorPickerDialog clrPicker, Button colorPicker, DialogInterface dialog) {
		final int newColor = clrPicker.getColor();
		colorPicker.setBackgroundColor(newColor);
		for (Track.Segment segment : track.getSegments()) {
			segment.strokeColor = newColor;
		}
	}

	private void onColorPickerClick(Button colorPicker, View v) {
		
		// The dialog starts at white with the alpha slider shown, not at the track's current
		// colour.
		final com.att.preference.colorpicker.ColorPickerDialog clrPicker = new com.att.preference.colorpicker.ColorPickerDialog(this, Color.WHITE);
		clrPicker.setAlphaSliderVisible(true);
		clrPicker.show();
		// The colour is applied on any dismissal of the dialog. onColorPicked writes it to every
		// segment in memory and to the button.
		clrPicker.setOnDismissListener((DialogInterface di) -> this.onColorPicked(clrPicker, colorPicker, di));
		

	}

	private void onShowTrackChanged(CompoundButton buttonView, boolean isChecked) {
		// The setting changes in memory and is stored under show_track_d in the current profile's
		// preferences.
		app.settings.showTrack = isChecked;
		PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit()
				.putBoolean("show_track_d", isChecked).apply();
	}

}
