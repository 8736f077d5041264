/*
 * Builds requests for a track-sharing web service and sends each one on its own new thread through
 * a single RequestHelper, whose replies go to the Handler passed to the constructor. Uploading
 * fills a multipart form with text fields, an authentication hash and the track file. Searching
 * builds a GET query string. Because both kinds share the one helper, cancelaTodo closes pending
 * uploads and searches alike.
 */
package com.obdera.oruxmaps.gpsies;

import android.os.Handler;

import unnamed.RequestHelper;
import com.obdera.oruxmaps.utilidades.Base64;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ServidorGpsies {
	private RequestHelper http;
	private final String URL_ADD_GPX = "https://www.gpsies.com/upload.do";
	private final String URL_SEARCH = "https://www.gpsies.com/api.do";
	private final String API_KEY = "YOUR_API_KEY";
	
	public ServidorGpsies(Handler ha){
		this.http = new RequestHelper(RequestHelper.responseHandler(ha));
	}
	public void cancelaTodo(){
		this.http.closeAll();
	}
	public void mandaGPX(String usuario, String clave, String nombreGPX, String descripcion, String publico, String[] tipoTrack, File fichero){		
		HashMap<String, String> pMulti = new HashMap<String, String>();	
		// The hash is "user|<32 lowercase hex MD5 of password>", which is then Base64-encoded from
		// the platform default charset bytes.
		String auth=usuario+"|"+md5(clave);
		String auth64= new String(Base64.encodeBytes(auth.getBytes()));
		
		pMulti.put("authenticateHash", auth64);
		pMulti.put("uploadButton", "speichern");
		pMulti.put("status", publico);
		pMulti.put("device", "OruxMaps");
		pMulti.put("username",auth64);
		pMulti.put("fileDescription",descripcion);
		pMulti.put("filename",nombreGPX);
		
		// Each track type gets its own key, built around the index formatted by
		// StringUtilities.formatter000, so several types never overwrite each other in the map.
		if (tipoTrack!=null) {
			int i=0;
			for (String e: tipoTrack)
				pMulti.put("##orux"+StringUtilities.formatter000.format(i++)+"trackTypes", e);
		}
		
		HashMap<String, File> fMulti = new HashMap<String, File>();
		fMulti.put("formFile", fichero);

		// Returns at once; the server's answer reaches the Handler given to the constructor.
		launchHttp(URL_ADD_GPX,pMulti, fMulti);
	}
	
	/**
	 * Hashes the default-charset bytes of s and returns them as hex via getHex; if MD5 is
	 * unavailable, the exception is swallowed and the initial empty value is returned.
	 */
	public String md5(String s){ 
		MessageDigest digest=null;
		String out ="";
		 
		try { 
			digest = MessageDigest.getInstance("MD5"); 
			digest.update(s.getBytes()); 
			byte messageDigest[] = digest.digest(); 
			 
			 out = getHex(messageDigest); 
			
			 
		} catch (NoSuchAlgorithmException e) { 
		//não tem algortimo 
		} 
		return out; 
	} 
	
	final static String HEXES = "0123456789abcdef";
	/**
	 * Each byte becomes two lowercase hex digits, high nibble first; masking before shifting
	 * avoids sign extension, so byte -1 (0xFF) gives "ff" rather than an index error. Null input
	 * returns null.
	 */
	public static String getHex(byte[] valor) {
		if (valor != null) {

			final StringBuilder hex = new StringBuilder(2 * valor.length);
			for (final byte b : valor) {
				hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
			}
			return hex.toString();
		}
		return null;
		}
	/**
	 * Searches the public tracks within maxDistance metres of lat/lon; words, user and the
	 * comma-joined track types narrow the search when given. The XML reply goes to the handler.
	 */
	public void searchTracks(String words, String user, String trackTypes, double lat, double lon, double maxDistance, int maxTracks) throws UnsupportedEncodingException {
		StringBuilder url = new StringBuilder(URL_SEARCH);
		url.append("?key=").append(API_KEY);
		url.append("&lat=").append(lat).append("&lon=").append(lon);
		url.append("&perimeter=").append(maxDistance);
		url.append("&limit=").append(maxTracks);
		// Null or empty optional filters are left out of the query entirely; the ones present are
		// URL-encoded as UTF-8, which is why the method declares UnsupportedEncodingException.
		if (words != null && words.length() > 0)
			url.append("&searchText=").append(URLEncoder.encode(words, "UTF-8"));
		if (user != null && user.length() > 0)
			url.append("&username=").append(URLEncoder.encode(user, "UTF-8"));
		if (trackTypes != null && trackTypes.length() > 0)
			url.append("&trackTypes=").append(URLEncoder.encode(trackTypes, "UTF-8"));
		// Copied to a final local so the anonymous thread can read it.
		final String searchUrl = url.toString();
		new Thread(){
			public void run(){
				http.get(searchUrl, null, null, null);
			}
		}.start();
	}

	/**
	 * Runs the multipart POST off the caller's thread; only the text and file maps are passed, and
	 * the three leading arguments are null.
	 */
	private void launchHttp(final String url, final HashMap<String, String> pMulti, final HashMap<String,File> fMulti){
		new Thread(){
			public void run(){
				http.postWithFiles(url, (String) null, (String) null, (Map) null, (Map) pMulti, (Map) fMulti);
			}
		}.start();
	}
}
