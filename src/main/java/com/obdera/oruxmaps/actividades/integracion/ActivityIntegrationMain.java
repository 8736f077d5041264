/*
 * Base activity for the track-upload screens. onCreate picks the layout, creates a partial wake
 * lock, loads the current profile's preferences and reads "track_id" from the intent. It then
 * calls the subclass hooks, holds the lock and a connecting dialog, and loads the track on a
 * background thread. Subclasses fill in loadPreferences, initViews, upload, cancelUpload and
 * onTripReady. onTripReady runs on the UI thread only after the track has loaded and while the
 * activity is not finishing. Acquire and release both check isHeld, so subclasses can call them on
 * any path.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import unnamed.ConfirmDialog;
import unnamed.PreferenceProfiles;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.ViewUnbinder;

public class ActivityIntegrationMain extends  MiSherlockFragmentActivity {

	public String user;
	public String password;
	public Track trip;
	/**
	 * Stays -1 when the intent has no "track_id" extra.
	 */
	public long trackId = -1;
	/**
	 * Created in the constructor so it already exists when subclasses' initViews hand it to their
	 * upload clients.
	 */
	public final Handler handler;
	public PowerManager.WakeLock wakeLock;
	
	public ActivityIntegrationMain() {
		handler = new ActivityHandler(this);
	}

	/**
	 * The lint check is suppressed because this override calls onCreateWithStoredTheme rather than
	 * super.onCreate.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreateWithStoredTheme(savedInstanceState, Aplicacion.instance.settings.activityTheme);
		int mi_lay = R.layout.main_everytrail;
		// The layout defaults to main_everytrail. A subclass can replace it through "mi_layout" in
		// the bundle, as the IBP screen does with 0.
		if (savedInstanceState != null && savedInstanceState.containsKey("mi_layout")) {
			mi_lay = savedInstanceState.getInt("mi_layout");
		}

		// a layout of 0 means the subclass shows no layout of its own
		if (mi_lay != 0)
			setContentView(mi_lay);

		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, toString());
		loadPreferences(PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile));
		trackId = getIntent().getLongExtra("track_id", -1);

		// A layout without Bt_uploadGPX, or no layout at all, leaves the button unwired.
		Button bt_upload = (Button) findViewById(R.id.Bt_uploadGPX);
		if (bt_upload != null)
			bt_upload.setOnClickListener(v -> upload());
		initViews();
		// The lock and dialog are held from here until the subclass's onTripReady, a reply, a
		// cancel or a failed load releases them.
		acquireWakeLock();
		showProgressDialog(getString(R.string.conectando_), dialog -> onConnectCanceled(dialog), false);
		connectToTrack();
	}

	private void onConnectCanceled(DialogInterface dialogInterface) {
		showToastResIdAsync(R.string.noconectando_);
		cancelUpload();
		releaseWakeLock();
		finish();
	}

	public void loadPreferences(SharedPreferences prefs) {
	}

	public final void connectToTrack() {

		new Thread() {
			@Override
			public void run() {
				// The database read runs off the UI thread, and the result is handled back on it
				// through runOnUiThread.
				trip = TrackDatabase.getInstance().loadTrack(trackId, false, true, true, false);
				runOnUiThread(() -> {
                    // A null track shows msg_trck_ko and finishes. For example, a missing extra
                    // gives trackId -1.
                    if (trip == null) {
                        releaseWakeLock();
                        dismissLoading(ActivityIntegrationMain.this);
                        showToastResIdAsync(R.string.msg_trck_ko);
                        finish();
                    } else {
                        // If the activity started finishing during the load, onTripReady is
                        // skipped and only the lock is released.
                        if (!isFinishing())
                            onTripReady();
                        else
                            releaseWakeLock();
                    }
                });
			}
		}.start();
	}

	public static void dismissLoading(ActivityIntegrationMain activityIntegrationMain) {
		activityIntegrationMain.dismissDialogSafely();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		ConfirmDialog cFragment;
		// Ids 0 and 1 show a confirm fragment. The method returns null, so the platform builds no
		// Dialog of its own.
		if (id == 0) {
			cFragment = ConfirmDialog.newInstance(getString(R.string.error_irrecuperable2), false);
			cFragment.show(getSupportFragmentManager().beginTransaction(), "", true);
		} else if (id == 1) {
			cFragment = ConfirmDialog.newInstance(getString(R.string.error_subiendo_media), false);
			cFragment.show(getSupportFragmentManager().beginTransaction(), "", true);
		}
		return null;
	}

	public void upload() {}

	public void initViews() {}

	public void cancelUpload() {}

	public void onTripReady() {

	}

	@Override
	public void onDestroy() {
		// Releasing here means no screen leaves the lock held once it is destroyed.
		trip = null;
		releaseWakeLock();
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}

	/**
	 * PowerManager wake locks are reference-counted by default. The isHeld checks keep the count
	 * at one, so repeated acquire or release calls are harmless.
	 */
	public void releaseWakeLock() {
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	public void acquireWakeLock() {
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
}
