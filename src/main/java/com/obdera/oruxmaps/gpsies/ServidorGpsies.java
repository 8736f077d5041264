package com.obdera.oruxmaps.gpsies;

import android.os.Handler;

import com.obdera.oruxmaps.everytrail.HTTPRequestHelper;
import com.obdera.oruxmaps.utilidades.Base64;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ServidorGpsies {
	private HTTPRequestHelper http;
	private final String URL_ADD_GPX = "http://www.gpsies.com/upload.do";
	
	public ServidorGpsies(Handler ha){
		this.http = new HTTPRequestHelper(HTTPRequestHelper.getResponseHandlerInstance(ha));
	}
	public void cancelaTodo(){
		this.http.cancelaTodo();
	}
	public void mandaGPX(String usuario, String clave, String nombreGPX, String descripcion, String publico, String[] tipoTrack, File fichero){		
		HashMap<String, String> pMulti = new HashMap<String, String>();	
		String auth=usuario+"|"+md5(clave);
		String auth64= new String(Base64.encodeBytes(auth.getBytes()));
		
		pMulti.put("authenticateHash", auth64);
		pMulti.put("uploadButton", "speichern");
		pMulti.put("status", publico);
		pMulti.put("device", "OruxMaps");
		pMulti.put("username",auth64);
		pMulti.put("fileDescription",descripcion);
		pMulti.put("filename",nombreGPX);
		
		if (tipoTrack!=null) {
			int i=0;
			for (String e: tipoTrack)
				pMulti.put("##orux"+StringUtilities.formatter000.format(i++)+"trackTypes", e);
		}
		
		HashMap<String, File> fMulti = new HashMap<String, File>();
		fMulti.put("formFile", fichero);

		launchHttp(URL_ADD_GPX,pMulti, fMulti);
	}
	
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
	private void launchHttp(final String url, final HashMap<String, String> pMulti, final HashMap<String,File> fMulti){
		new Thread(){
			public void run(){
				http.performPost(url, (String) null, (String) null, (Map) null, (Map) pMulti, (Map) fMulti);
			}
		}.start();
	}
}
