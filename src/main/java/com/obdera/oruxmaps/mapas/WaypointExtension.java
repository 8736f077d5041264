/*
 * Holds a waypoint attachment: a fixed kind from TIPO, a changeable subtype, and a data string
 * kept in url and read or replaced through getData and setData.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;

public class WaypointExtension {
	public final TIPO tipo;
	private String url;
	public int subtipo;
	
	public WaypointExtension(TIPO tipo, String url, int subtipo) {
		this.url=url;
		this.tipo=tipo;
		this.subtipo=subtipo;
	}
	
	public int getSubtipo() {
		return this.subtipo;
	}
	
	public void setSubtipo(int subtipo) {
		this.subtipo=subtipo;
	}
	
	public void setData(String url) {
		this.url=url;
	}
	
	public String getData() {
		return url;
	}
	
	public void play(Context ctx){
		
	}
	
	
	/**
	 * Kinds of attachment a waypoint can carry.
	 */
	public enum TIPO {
		IMAGEN,
		AUDIO,
		VIDEO,
		TEXTO,
		URL
	}
}
