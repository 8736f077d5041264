/*
 * Shared names for this app: preference keys for map type and last camera state, and Wearable
 * paths for data items and for messages between watch and phone.
 */
package com.obdera.oruxmaps;

public class PreferencesConstants {
	public static final String PREF_map_type = "map_type";
	public static final String PREF_last_lat = "last_lat";
	public static final String PREF_last_lon = "last_lon";
	public static final String PREF_last_zoom = "last_zoom";
	public static final String SEND_DATA_RUTA_PATH = "/oruxmaps-send-ruta";
	public static final String SEND_DATA_WPT_PATH = "/oruxmaps-send-wpt";
	/**
	 * Status paths carry replies from the phone; the matching query paths are the empty requests
	 * sent from the watch.
	 */
	public static final String STATUS_PATH="/oruxmaps-status";
	public static final String STATUS_PATH2="/oruxmaps-status2";
	public static final String QUERY_STATUS_PATH="/oruxmaps-query-status";
	public static final String QUERY_STATUS_PATH2="/oruxmaps-query-status2";
	public static final String DATA_PATH="/oruxmaps-data";
	public static final String WPT_PATH="/oruxmaps-create-wpt";
	public static final String NEW_SEG_PATH="/oruxmaps-new_seg";
	public static final String RECORD_PATH="/oruxmaps-start-recording";

}
