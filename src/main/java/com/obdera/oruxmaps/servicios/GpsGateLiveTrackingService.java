/*
 * Live-tracking service that sends positions to a GpsGate server through GpsGateUploader, building
 * the request URL from the active profile's preferences. loadPreferences has to run before
 * prepareTracking, which hands the built URL in trackId to the uploader. beginTracking and
 * endTracking switch the app flag and the notification status together. saveState and restoreState
 * persist only whether the service was active.
 */
package com.obdera.oruxmaps.servicios;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import java.util.List;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import unnamed.Prioritized;
import unnamed.NotificationType;
import unnamed.GpsGateUploader;
import unnamed.LoggerConstants;
import unnamed.AbstractLogger;
import unnamed.PreferenceUtils;

public class GpsGateLiveTrackingService extends SimpleLiveTrackingService {

	protected static SimpleLiveTrackingService instance;
	private String imei="";
	private HttpParams httpParams = new BasicHttpParams();

	private GpsGateLiveTrackingService(){
		// Connections and socket reads both time out after 12 seconds.
		HttpConnectionParams.setConnectionTimeout(httpParams, 12000);
		HttpConnectionParams.setSoTimeout(httpParams, 12000);
	}
	
	public static HttpParams getHttpParams(GpsGateLiveTrackingService gpsr){
		return gpsr.httpParams;
	}
	public static AbstractLogger getInstance(){
		if (instance==null)
			instance=new GpsGateLiveTrackingService();
		return instance;
	}
	
	@Override
	public void loadPreferences(){
		SharedPreferences sp = PreferenceProfiles.getProfilePrefs(app.config.profileName);
		imei=sp.getString("gpsgate_imei", "");
		trackId=sp.getString("gpsgate_url","http://online.gpsgate.com:8008/GpsGate/");
		// A command prefix, the IMEI and a trailing comma are appended; a URL already ending in
		// "?" gets no second "?".
		if(trackId.endsWith("?")) trackId+= "cmd=$FRCMD,"+imei+",";
		else trackId+= "?cmd=$FRCMD,"+imei+",";
		// Delay is stored in seconds and clamped to at least 15 s, e.g. "10" becomes 15000 ms.
		intervalMs=Long.parseLong(sp.getString("gpsgate_delay","60"))*1000;
		if(intervalMs<15000)intervalMs=15000;
		
	}
	@Override
	protected void prepareTracking(){
		uploader=new GpsGateUploader(this, trackId);
	}

	@Override
	protected void beginTracking() {
		app.config.gpsGateActive=true;
		notifier.setStatus(NotificationType.GPSGATETRACKING, 1);
	}

	@Override
	protected void endTracking() {
		app.config.gpsGateActive=false;
		notifier.setStatus(NotificationType.GPSGATETRACKING, 0);
	}
	
	@Override
	public void setXYMapa(Location loc, int[] xy){
	}	
	
	@Override
	public void restoreState(boolean restart) {
		if (restart)
			stateStore.clear("ESTADO_GpsGateLiveTrackingService");
		else {
			Bundle b = stateStore.load("ESTADO_GpsGateLiveTrackingService");
			if (b == null || !b.getBoolean("activo", false))
				return;
			// Restarting and then pausing leaves the service in the PAUSED state, matching the
			// other loggers.
			start();
			onPause();
		}
	}

	@Override
	public void saveState() {
		if (state != LoggerConstants.State.CREATED) {
			Bundle b = new Bundle();
			b.putBoolean("activo", state != LoggerConstants.State.CREATED);
			stateStore.save(b, "ESTADO_GpsGateLiveTrackingService");
		} else
			stateStore.clear("ESTADO_GpsGateLiveTrackingService");
	}

	@Override
	public int compareTo(Object another) {
		// Orders by priority difference; against a job of priority 300 this returns 6, placing
		// this service after it.
		return rankOf((Prioritized)another);
	}
	public int rankOf(Prioritized job){
		return getPriority()-job.getPriority();
	}
	@Override
	public int getPriority(){
		return 306;
	}
	@Override
	public void onIdle(){
		
	}
	@Override
	public List filterPoints(List events,int action, int size,float drop){
		return events;
	}

	@Override
	public LoggerConstants.Kind getKind() {
		return LoggerConstants.Kind.GPSGATETRACKING;
	}
}
