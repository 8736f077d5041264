/*
 * Wraps the EveryTrail web API. Each public method fills a string parameter map and passes it to
 * launchHttp, which posts it on a new thread through one shared RequestHelper. The map usually
 * holds the user's username and password, and always holds the field "version" set to "3". Nothing
 * is returned to the caller; responses go to the response handler built from the Handler given to
 * the constructor. Uploads of a GPX file or an image use the multipart overload, which adds a file
 * map. Trip methods take a trip_id the caller must already hold, since this class keeps no trip
 * state and enforces no call order.
 */
package com.obdera.oruxmaps.everytrail;

import android.os.Handler;

import unnamed.RequestHelper;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServidorEveryTrail {

	/**
	 * Shared by all requests: every thread started by launchHttp posts through it, and cancelaTodo
	 * calls its closeAll.
	 */
	private RequestHelper http;
	private final String URL_TRIP_CREATION = "https://www.everytrail.com/api/trip/create";
	private final String URL_ADD_GPX = "https://www.everytrail.com/api/trip/addgpx";
	private final String URL_CLOSE_GPX = "https://www.everytrail.com/api/trip/complete";
	private final String URL_ACTIVITIES_GPX = "https://www.everytrail.com/api/activities";
	private final String URL_ADD_IMG = "https://www.everytrail.com/api/media/create";


	private final String URL_LOGIN = "https://www.everytrail.com/api/user/login";
	private final String URL_USER_TRIPS = "https://www.everytrail.com/api/user/trips";
	private final String URL_TRIP_DATA = "https://www.everytrail.com/api/trip/data";
	private final String URL_SEARCH_TRIP = "https://www.everytrail.com/api/trip/search";

	
	/**
	 * Passed together with http_secret on every post, in both launchHttp overloads; the user's own
	 * login travels separately in the form fields.
	 */
	private final String http_user="YOUR_API_KEY";
	private final String http_secret="YOUR_API_SECRET";
	
	/**
	 * The Handler is wrapped once here, so all responses from this instance reach the same
	 * handler.
	 */
	public ServidorEveryTrail(Handler handler){
		http=new RequestHelper(RequestHelper.responseHandler(handler));
	}
	
	
	public void cancelaTodo(){
		http.closeAll();
	}
	
	/**
	 * Only the credentials, title, version, time, gps_device_id and visibility_id are always sent;
	 * null strings are left out of the form.
	 */
	public void creaTrip(String username,String password,String title,
			String description,String tips, Date time,
			String activity,int activity_id,
			int gps_device_id,
			int visibility_id, String map_type){
		
		HashMap<String, String> params=new HashMap<String, String>();
		
		params.put("username",username);
		params.put("password",password);
		params.put("title",title);
		params.put("version","3");

		if(description!=null)
			params.put("description",description);
		if(tips!=null)
			params.put("tips",tips);
		params.put("time", DateFormat.format("yyyy-MM-dd kk:mm:ss",time).toString());
		if(activity!=null)
			params.put("activity", activity);
		// Zero or negative means no id, so the field is omitted rather than sent as "0".
		if (activity_id>0)
			params.put("activity_id", ""+activity_id);
		params.put("gps_device_id",""+gps_device_id);

		params.put("visibility_id",""+visibility_id);
		if(map_type!=null)
			params.put("map_type",map_type);

		launchHttp(URL_TRIP_CREATION, params);
		
	}

	/**
	 * Sends the GPX file as multipart part "gpx" to the trip given by trip_id.
	 */
	public void mandaGPX(String username,String password,long trip_id, File gpx){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		params.put("trip_id","" + trip_id);
		params.put("version","3");
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("gpx",gpx);
		
		launchHttp(URL_ADD_GPX, params, files);
	}
	
	public void mandaImagenes(String username,String password,long trip_id, double lat, double lon, double alt, String nombre, String descr, Date hora, File file){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("version","3");
		params.put("username",username);
		params.put("password",password);
		params.put("trip_id","" + trip_id);
		params.put("lat",""+lat);
		params.put("lon",""+lon);
		params.put("ele",""+alt);
		// A null or empty name becomes "noname", so the name field is always present; an empty
		// description is simply omitted.
		if (nombre!=null && !nombre.equals(""))
			params.put("name",""+nombre);
		else
			params.put("name","noname");
		if (descr!=null && !descr.equals(""))
			params.put("desc",""+descr);
		// sin fecha se usa la actual
		if (hora!=null)
			params.put("time",DateFormat.format("yyyy-MM-dd kk:mm:ss",hora).toString());
		else
			params.put("time",DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString());
		// The image goes as the multipart part "data".
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("data",file);
		
		launchHttp(URL_ADD_IMG, params, files);
	}

	public void cierraTrip(String username,String password,long trip_id){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		params.put("trip_id","" + trip_id);
		params.put("version","3");
		launchHttp(URL_CLOSE_GPX, params);
	}

	/**
	 * Sends only the version field, without credentials.
	 */
	public void buscaTiposGPX(){

		HashMap<String, String> params=new HashMap<String, String>();
		params.put("version","3");
		launchHttp(URL_ACTIVITIES_GPX, params);
	}

	/**
	 * @param user_id: the id of the user you want the trips for.
	 * @param lat: latitude point from which to calculate proximity
	 * @param lon: longitude point from which to calculate proximity
	 * @param limit: maximum number of trips to return.
	 */
	public void dameMisTracks(String username,String password,int user_id, double lat, double lon,int limit){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		params.put("user_id",user_id+"");
		params.put("lat",lat+"");
		params.put("lon",lon+"");
		params.put("limit",limit+"");
		params.put("version","3");
		
		launchHttp(URL_USER_TRIPS, params);
	}
	
	public void logIn(String username,String password){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		params.put("version","3");
				
		launchHttp(URL_LOGIN, params);
	}

	public void userTrip(String username,String password,int trip_id){
		HashMap<String, String> params=new HashMap<String, String>();
		params.put("username",username);
		params.put("password",password);
		params.put("version","3");
		params.put("trip_id",""+trip_id);
		params.put("enabled_types","6");
		
		launchHttp(URL_TRIP_DATA, params);
	}  

	public void searchTrips(String q,int[] activities,double lat, double lon, double proximity,
			double min_length, double max_length, int min_duration, int max_duration,
				int limit) {

		HashMap<String, String> params=new HashMap<String, String>();
		if (q!=null && !q.equals(""))
			params.put("q",q);
		// Joins the ids with commas, so {3, 7, 9} gives "3,7,9"; a null or empty array omits the
		// field.
		if(activities!=null && activities.length>0){
			StringBuffer pActivities=new StringBuffer();
			pActivities.append(activities[0]);
			for(int i=1;i<activities.length;i++){
				pActivities.append(',').append(activities[i]);
			}
			params.put("activities",pActivities.toString());
		}
		// Numbers are turned into text by string concatenation, so 40.5 gives "40.5" and a whole
		// double such as 10 gives "10.0". Every bound is always sent, even when zero.
		params.put("lat", lat+"");
		params.put("lon", lon+"");

		params.put("proximity", proximity+"");
		// Results are always requested sorted by proximity to lat/lon.
		params.put("sort", "proximity");
		params.put("minLength", min_length+"");
		params.put("maxLength", max_length+"");

		params.put("minDuration", min_duration+"");
		params.put("maxDuration", max_duration+"");
		
		params.put("limit", limit+"");
		params.put("version","3");
		launchHttp(URL_SEARCH_TRIP, params);
	}
	
	/**
	 * Each call starts its own thread and returns at once, so two requests issued back to back can
	 * run at the same time and finish in any order.
	 */
	private void launchHttp(final String url,
			final HashMap<String, String> params){
		new Thread(){
			public void run() {
				// The typed null cast lets the compiler pick the postForm overload that takes Map
				// arguments.
				http.postForm(url, http_user, http_secret, (Map<String,String>)null,(Map<String,String>) params, "UTF-8");
			};
		}.start();
	}
	private void launchHttp(final String url,
			final HashMap<String, String> params, final HashMap<String, File> files){
		new Thread(){
			public void run() {
				// Same as above, but multipart, with the file map sent as the file parts.
				http.postWithFiles(url, http_user, http_secret, (Map<String,String>)null, (Map<String,String>) params,(Map<String,File>) files);
			};
		}.start();
	}

}
