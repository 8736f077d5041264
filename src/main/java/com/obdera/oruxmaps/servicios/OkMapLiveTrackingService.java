package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import java.util.List;

import unnamed.WaypointLayer;
import unnamed.ServiceType;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.OkMapSender;
import unnamed.PreferenceUtils;

/**
 * Live tracking that sends positions to an OkMap receiver at a configured host and port.
 */
public class OkMapLiveTrackingService extends SimpleLiveTrackingService {

	@Override
	public int compareTo(Object paramObject) {
		return compareOrder((WaypointLayer) paramObject);
	}

	private int color;
	private String path;

	private int port;
	private int width;

	protected static SimpleLiveTrackingService instance;

	public static AbstractLogger getInstance() {
		if (instance == null)
			instance = new OkMapLiveTrackingService();
		return instance;
	}

	public OkMapLiveTrackingService() {
		this.path = "";
	}

	@Override
	public void loadPreferences() {
		SharedPreferences localSharedPreferences = PreferenceUtils
				.getPreferences(this.app.settings.currentProfile);
		// The default is opaque red as an ARGB int (0xFFFF0000).
		this.color = localSharedPreferences.getInt("okmap_color", -65536);
		// trackId holds the host from okmap_url and is passed as the sender's first argument.
		this.trackId = localSharedPreferences.getString("okmap_url",
				"127.0.0.1");
		this.port = Integer.parseInt(localSharedPreferences.getString(
				"okmap_puerto", "10001"));
		this.width = Integer.parseInt(localSharedPreferences.getString(
				"okmap_ancho", "3"));
		this.intervalMs = (1000L * Long.parseLong(localSharedPreferences
				.getString("okmap_delay", "60")));
		// okmap_delay is in seconds with a 15 s floor: "10" becomes 10000 ms and is raised to
		// 15000 ms; the default "60" gives 60000 ms.
		if (this.intervalMs < 15000L)
			this.intervalMs = 15000L;
	}

	@Override
	protected void prepareTracking() {
		this.uploader = new OkMapSender(this.trackId, this.path, this.port,
				this.color, this.width);
	}

	@Override
	protected void beginTracking() {
		this.app.settings.okMapTrackingActive = true;
		this.notifier.setStatus(ServiceType.OKMAPTRACKING, 1);
	}

	@Override
	protected void endTracking() {
		this.app.settings.okMapTrackingActive = false;
		this.notifier.setStatus(ServiceType.OKMAPTRACKING, 0);
	}

	@Override
	public void setXYMapa(Location paramLocation, int[] paramArrayOfInt) {
	}

	@Override
	public void restoreState(boolean paramBoolean) {
		if (paramBoolean) {
			this.stateStore.clear("ESTADO_OkMapLiveTrackingService");
		} else {
			Bundle localBundle = this.stateStore
					.load("ESTADO_OkMapLiveTrackingService");
			if (localBundle == null)
				return;
			if (!localBundle.getBoolean("activo", false))
				return;
			// Only the active flag is saved, so restore starts with freshly loaded preferences and
			// then pauses.
			start(new Object[0]);
			onPause();
		}
	}

	@Override
	public void saveState() {
		if (this.state != LoggerConstants.State.CREATED) {
			Bundle localBundle = new Bundle();
			localBundle.putBoolean("activo", this.state != LoggerConstants.State.CREATED);
			stateStore.save(localBundle,
					"ESTADO_OkMapLiveTrackingService");
		} else {
			stateStore.clear("ESTADO_OkMapLiveTrackingService");
		}
	}

	@Override
	public void release() {
	}

	public int compareOrder(WaypointLayer paramWaypointLayer) {
		// Orders by getOrder(): against a layer of order 304 this returns -2, so this layer sorts
		// before it.
		return 302 - paramWaypointLayer.getOrder();
	}

	@Override
	public int getOrder() {
		return 302;
	}

	@Override
	public List select(List paramList, int paramInt1, int paramInt2,
			float paramFloat) {
		return paramList;
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.OKMAPTRACKING;
	}
}
