/*
 * Configures an OkMap live-tracking sender on top of LiveTrackOverlay. loadPreferences reads the
 * colour, host, port, line width and send interval, and prepareTracking builds an OkMapConnector
 * from these values. startUpdates and stopUpdates only toggle the application flag, and the saved
 * state holds just an active flag that restoreState uses to restart and then pause.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.obdera.oruxmaps.utilidades.OkMapConnector;

import unnamed.LiveTrackOverlay;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.PreferenceProfiles;
import unnamed.StateStore;

public class OkMapLiveTrackingService extends LiveTrackOverlay {

	private int color;
	private String path;

	private int port;
	private int width;

	public static LiveTrackOverlay instance;

	public static AbstractLogger getInstance() {
		if (instance == null)
			instance = new OkMapLiveTrackingService();
		return instance;
	}

	public OkMapLiveTrackingService() {
		this.path = "";
		// Set to 302 in place of a getOrder override.
		priority = 302;
	}

	@Override
	public void loadPreferences() {
		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(this.app.settings.currentProfile);
		this.color = prefs.getInt("okmap_color", -65536);
		// label holds the host from okmap_url and is passed as the sender's first argument.
		this.label = prefs.getString("okmap_url",
				"127.0.0.1");
		this.port = Integer.parseInt(prefs.getString(
				"okmap_puerto", "10001"));
		this.width = Integer.parseInt(prefs.getString(
				"okmap_ancho", "3"));
		// The interval is given in seconds and kept to at least 15 s. For example, "10" gives
		// 10000 ms, which is raised to 15000, and the default "60" gives 60000 ms.
		this.interval = (1000L * Long.parseLong(prefs
				.getString("okmap_delay", "60")));
		if (this.interval < 15000L)
			this.interval = 15000L;
	}

	@Override
	public void prepareTracking() {
		this.filter = new OkMapConnector(this.label, this.path, this.port,
				this.color, this.width);
	}

	@Override
	public void startUpdates() {
		this.app.settings.okMapTrackingActive = true;
	}

	@Override
	public void stopUpdates() {
		this.app.settings.okMapTrackingActive = false;
	}

	/**
	 * true discards the saved state. Otherwise an active session is restarted with default
	 * arguments and left paused.
	 */
	@Override
	public void restoreState(boolean discard) {
		if (discard) {
			StateStore.remove("ESTADO_OkMapLiveTrackingService");
		} else {
			Bundle bundle = StateStore.get("ESTADO_OkMapLiveTrackingService", null);
			if (bundle == null)
				return;
			if (!bundle.getBoolean("activo", false))
				return;
			start(new Object[0]);
			onPause();
		}
	}

	@Override
	public void saveState() {
		if (this.state != LoggerConstants.State.CREATED) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("activo", this.state != LoggerConstants.State.CREATED);
			StateStore.put(bundle,
					"ESTADO_OkMapLiveTrackingService");
		} else {
			StateStore.remove("ESTADO_OkMapLiveTrackingService");
		}
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.OKMAPTRACKING;
	}
}
