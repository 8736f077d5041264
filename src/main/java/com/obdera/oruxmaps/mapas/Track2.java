/*
 * Extends Track with segments indexed by a tag string, so a caller can find a segment by tag. The
 * segment tagged with the receptor string becomes the current one.
 */
package com.obdera.oruxmaps.mapas;

import android.location.Location;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.HashMap;

public class Track2 extends Track{
	public class TrackSeg2 extends Track.TrackSeg {
		public String tag;
		public Location fix, coordPasadasGPSAltitud, coordActualesGPS, coordPasadasGPS;
		public long lastPointSaved;
	}
	public static final int MAXPUNTOS = 1000;

	private String receptorr = AppStatus.getInstance().getString(R.string.receptor);
	private HashMap<String,TrackSeg2> segs = new HashMap<String,TrackSeg2>();
	
	
	
	public TrackSeg2 anyadeSegmento(String tag){
		TrackSeg2 ts = new TrackSeg2();
		ts.tag = tag; 
		try {
			// segmentos is shared with Track, so it is changed only under the write lock.
			cierreSegementos.writeLock().lock();
			ts.name = tag;
			segmentos.add(ts);
		} finally {
			cierreSegementos.writeLock().unlock(); // always unlock
		}
		// Only the first segment for each tag is indexed; later ones are added to segmentos, but
		// getSegmento keeps returning the first.
		if (!segs.containsKey(tag))
			segs.put(tag, ts);
		if (receptorr.equals(tag))
			trkActual = ts;
		ts.timeStart = System.currentTimeMillis();
		return ts;
	}
	
	public TrackSeg2 getSegmento(String tag){
		return segs.get(tag);
	}
	public void init(){
		TrackSeg2 seg = anyadeSegmento(receptorr);
		// Overwrites any earlier entry, so the new receptor segment replaces it in the map.
		segs.put(receptorr, seg);
	}
}
