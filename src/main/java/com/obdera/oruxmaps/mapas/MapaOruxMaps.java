/*
 * Holds a map's calibration points, projection and image size, and picks the tile zoom level whose
 * scale best matches. nivelMejor measures the Vincenty distance between the TL and BL corners on
 * WGS84 and divides it by the image height to get metres per pixel. It then compares that with
 * 40e6/(2^i·256) for zoom levels 0 to 20.
 */
package com.obdera.oruxmaps.mapas;

import unnamed.Ellipsoid3;

import java.util.ArrayList;

public class MapaOruxMaps {
	public int nivelZoom = 0;
	public PuntoCalibracionMapa[] puntosCalibracionFinales;
	public String proyeccionData;
	public int proyeccion;
	public ArrayList<PuntoCalibracionMapa> puntosCalUser;
	
		public int anchoImagen, altoImagen;
		public int datum;
		
		public static final int TL = 0, TR = 2, BR = 1, BL = 3; // top left, top right, bottom right, bottom left
		public static final int MINLAT = 0, MAXLAT = 1, MINLON = 2, MAXLON = 3;
		public MapaOruxMaps() {
			puntosCalibracionFinales = new PuntoCalibracionMapa[4];
			puntosCalUser = new ArrayList<PuntoCalibracionMapa>();
		}
		
		/**
		 * Example: with a 1222 m corner distance and altoImagen 1000, the scale is 1.222 m/px.
		 * Zoom 17 gives about 1.192 and zoom 16 about 2.384, so it returns 17. Ties keep the lower
		 * level because the comparison is strict.
		 */
		public static int nivelMejor (MapaOruxMaps mp, PuntoCalibracionMapa[] puntos) {
			double dist = Ellipsoid3.WGS84.distVincenty(puntos[TL].yLat, puntos[TL].xLon, puntos[BL].yLat, puntos[BL].xLon);
			//dist = ecuador/(256*zoom)
			double escale = dist/mp.altoImagen;
			int n=0;
			double mejor=Double.MAX_VALUE;
			for(int i =0; i<21;i++) {
				double comp = Math.abs(escale - 40e6/((1 << i)*256));
				if(comp<mejor) {
					mejor = comp;
					n= i;
				}
			}
			return  n;
		}
}
