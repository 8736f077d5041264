/*
 * A map point that adds geocache data (identifier, link, link text, notes and found date) to the
 * fields the PuntoInteresMapa constructor takes, storing every value as given without checks.
 */
package com.obdera.oruxmaps.mapas;

import java.util.Date;

public class Geocache  extends PuntoInteresMapa {
	public String idGeocache; 
	public String linkGeocache;
	public String linkNombreGeocache;
	public String notas;
	public Date fechaLocalizacion;
	
	
	public Geocache(Track track, int x, int y, double lon, double lat, double alt, Date time, int tipo, String nombre, String descripcion, String idGeocache, String linkNombreGeocache, String linkGeocache, String notas, Date fechaLocalizacion){	
		super(track,x,y,lon, lat,alt,time,tipo,nombre, descripcion);
		this.idGeocache = idGeocache; //id
		this.linkGeocache = linkGeocache;
		this.linkNombreGeocache = linkNombreGeocache;
		this.notas =notas;
		this.fechaLocalizacion = fechaLocalizacion;
	}
}
