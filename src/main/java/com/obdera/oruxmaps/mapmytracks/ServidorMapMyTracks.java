/*
 * Sends activity requests to the MapMyTracks API as form posts. Each public call fills a parameter
 * map with a request name and its fields. It then posts the map on a fresh thread through one
 * shared RequestHelper, which was built around the Handler given to the constructor. Updates and
 * stops identify their activity by activity_id, and cancelaTodo closes the helper's open requests.
 */
package com.obdera.oruxmaps.mapmytracks;

import android.os.Handler;

import unnamed.RequestHelper;
import com.obdera.oruxmaps.mapas.PuntoTrack;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ServidorMapMyTracks {

	private final String URL_TRIP_CREATION = "https://www.mapmytracks.com/api/";

	private RequestHelper http;
	
	/**
	 * Local zone offset plus daylight-saving offset in milliseconds, read once at construction and
	 * subtracted from every point time.
	 */
	private long offset;

	public ServidorMapMyTracks(Handler han) {
		http = new RequestHelper(RequestHelper
				.responseHandler(han));
		Calendar cal = Calendar.getInstance();
		offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET); 
	}

	public void cancelaTodo() {
		this.http.closeAll();

	}

	public void startActivity(final String username, final String password,
			final String title, final String privicity, final String tags,
			String activity, List<PuntoTrack> ptlist, final String source,
			final String version) {

		final HashMap<String, String> params = new HashMap<String, String>();

		params.put("request", "start_activity");
		// A null or empty title is sent as NONE, and a null or empty activity is sent as
		// miscellaneous.
		if (title == null || title.length() == 0)
			params.put("title", "NONE");
		else
			params.put("title", title);
		params.put("privicity", privicity);

		if (activity == null || activity.length() == 0)
			activity = "miscellaneous";
		params.put("activity", activity);
		StringBuilder tline = new StringBuilder();
		// Each point adds four space-separated values: lat and lon divided by 1e7, altitude, and
		// time minus offset in seconds. For example, lat 404168000 becomes 40.4168, and a time of
		// 3,605,000 ms with a 3,600,000 offset sends 5. An empty list sends an empty points
		// string.
		if (ptlist.size() > 0) {
			for (PuntoTrack pt : ptlist) {
				tline.append(pt.lat / 1e7).append(" ");
				tline.append(pt.lon / 1e7).append(" ");
				tline.append(pt.alt).append(" ");
				tline.append((pt.time-offset) / 1000).append(" ");
			}
		}
		
		params.put("points", tline.toString());
		params.put("source", source);

		// Tags are sent only when non-empty; otherwise the key is absent.
		if (tags != null && tags.length() > 0)
			params.put("tags", tags);
		
		params.put("version", version);
		(new Thread() {
			public void run() {
				http.postForm(ServidorMapMyTracks.this.URL_TRIP_CREATION,
						username, password, null, params, "UTF-8");
			}
		}).start();
	}

	public void uploadActivity(final String username, final String password,
			final String gpx_file, final String privicity,
			final String activity, final String description) {

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "upload_activity");
		params.put("gpx_file", gpx_file);
		params.put("description", description);
		// The privacy value travels as status here, while startActivity sends it as privicity.
		params.put("status", privicity);

		String act;
		if (activity == null || activity.length() == 0)
			act = "miscellaneous";
		else
			act = activity;
		params.put("activity", act);

		(new Thread() {
			public void run() {
				http.postForm(ServidorMapMyTracks.this.URL_TRIP_CREATION,
						username, password, null, params, "UTF-8");
			}
		}).start();
	}

	public void updateActivity(final String username, final String password,
			final String activity_id, List<PuntoTrack> ptlist) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "update_activity");
		params.put("activity_id", activity_id);
	
		StringBuilder tline = new StringBuilder();
		// Uses the same point encoding as startActivity; an empty list simply yields an empty
		// string.
		for (PuntoTrack pt : ptlist) {
			tline.append(pt.lat / 1e7).append(" ");
			tline.append(pt.lon / 1e7).append(" ");
			tline.append(pt.alt).append(" ");
			tline.append((pt.time-offset) / 1000).append(" ");

		}
		params.put("points", tline.toString());

		(new Thread() {
			public void run() {
				http.postForm(ServidorMapMyTracks.this.URL_TRIP_CREATION,
						username, password, null, params, "UTF-8");
			}
		}).start();
	}

	public void stopActivity(final String username, final String password,
			final String activity_id) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("request", "stop_activity");
		params.put("activity_id", activity_id);

		(new Thread() {
			public void run() {

				http.postForm(ServidorMapMyTracks.this.URL_TRIP_CREATION,
						username, password, null, params, "UTF-8");

			}
		}).start();

	}

}
