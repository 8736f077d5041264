/*
 * Holds one track fix as integer coordinates plus a time, from pre-scaled integers or doubles
 * scaled and truncated toward zero.
 */
package com.obdera.oruxmaps.mapas;

public class PuntoTrack { // coordenadas en grados * 1e7
 
		public int lat,lon, alt;
		public long time;
		
		public PuntoTrack(int lon, int lat, int alt, long time){
			this.lon=lon;
			this.lat=lat;
			this.alt=alt;
			this.time=time;
		}
		
		public PuntoTrack(double lon, double lat, double alt, long time){
			this.lon=(int)(lon*1e7);
			this.lat=(int)(lat*1e7);
			this.alt=(int)alt;
			this.time=time;
		}
}
