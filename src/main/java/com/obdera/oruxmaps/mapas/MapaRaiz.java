/*
 * Describes a whole map as an array of layers (capasMapa) together with source settings, such as
 * the URL pattern in dirMap, urlSource and lockDownloads, that MapDownloaderUrl reads. It picks
 * the layer whose zoom level or scale best matches a request, and it builds each layer's
 * Translator from its calibration points for offline maps. It formats a location as grid, UTM,
 * MGRS or CoordUtil text, and it stores the last viewed position per map name in the default
 * SharedPreferences. _datum and utm are static, so every instance shares them and every call that
 * rezones utm changes them.
 */
package com.obdera.oruxmaps.mapas;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.geoloc.LatLonPoint;
import com.obdera.oruxmaps.geoloc.Rectangle2D;
import com.obdera.oruxmaps.geoloc.TranslatorAdministrador;
import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.utilidades.CoordUtil;

public class MapaRaiz {
	public String mapName;
	public String dirMap;
	public Mapa[] capasMapa;
	public String datum;
	public String projection;
	public String projectionData;
	public boolean tieneCapas;
	public int capaInicio;
	public String calVersion;
	public long id;
	public boolean downloadable = true;
	public String extensionFicheroImagen=".jpg";
	public int urlSource;
	private MapDownloaderInterface downloader;
	public boolean online;
	public boolean lockDownloads;
	/** Online maps: whether downloaded tiles are kept in the tile cache. */
	public boolean cacheable = true;
	/** Online maps: the source's web page (attribution). */
	public String website;
	/** Mapsforge maps: the MapViewMode name. */
	public String tipoMapa;
	
	public MapDownloaderInterface getDownloader() {
		return downloader;
	}


	public void setDownloader(MapDownloaderInterface downloader) {
		this.downloader = downloader;
	}


	public int bestIndexZoomLevel(int level, double lat, double lon){
		int index = 0;
		int diff = Integer.MAX_VALUE;
		// Only layers that contain the point are considered, and the first layer with the smallest
		// level gap wins ties. For example, with layers at levels 10, 12 and 14 and a request for
		// 13, the layer at 12 is chosen. If no layer contains the point, index 0 is returned.
		for (int i=0;i<capasMapa.length;i++)
			if(capasMapa[i].dentroMapa(lat, lon))
				if (Math.abs(capasMapa[i].nivelCapa-level)<diff){
					index=i;
					diff = Math.abs(capasMapa[i].nivelCapa-level);
				}
		return index;
	}
	
	public int bestIndexZoomLevelScala(double level){
		int index = 0;
		double diff = Double.MAX_VALUE;
		// Unlike bestIndexZoomLevel, this ignores whether the point lies in the layer and compares
		// only the cached scale, getEscala, against the level.
		for (int i=0;i<capasMapa.length;i++)
				if (Math.abs(capasMapa[i].getEscala()-level)<diff){
					index=i;
					diff = Math.abs(capasMapa[i].getEscala()-level);
				}
		return index;
	}

	public void initTranslator(boolean force) {
		// Online maps never get a translator. With force false, only layers without one are built.
		// The calibration points are passed in the order 0, 2, 1, 3.
		for (int i=0;i<capasMapa.length;i++)
			if ((force || capasMapa[i].traductor==null) && !online){
			capasMapa[i].traductor = TranslatorAdministrador.creaTraductor(projection, _datum, 
				new Rectangle2D(0,0,capasMapa[i].anchoPuntosCalibracion,capasMapa[i].altoPuntosCalibracion), 
				new LatLonPoint(capasMapa[i].puntos[0].lat,capasMapa[i].puntos[0].lon),
				new LatLonPoint(capasMapa[i].puntos[2].lat,capasMapa[i].puntos[2].lon),
				new LatLonPoint(capasMapa[i].puntos[1].lat,capasMapa[i].puntos[1].lon),
				new LatLonPoint(capasMapa[i].puntos[3].lat,capasMapa[i].puntos[3].lon));
			}
	}	
	
	/**
	 * Scratch buffers for transformaCoord. That method is synchronized, so one call never sees
	 * another call's values.
	 */
	private double [] from = new double [2];
	private double [] res = new double [2];
	public static Datum _datum;
	public static UtmProjection utm;
	
	public void resetUtm(){
		// Rebuilds the shared projection on the UTM zone of the first layer's first calibration
		// point, passing the negated result of recalculaHem.
		utm = new UtmProjection(_datum.ell.getSemiMajorAxis(), _datum.ell.getFlattening(), GdcToUtmConverter.recalculaZona(this.capasMapa[0].puntos[0].lon), !GdcToUtmConverter.recalculaHem(this.capasMapa[0].puntos[0].lat));
	}
	
	static {
		_datum = DatumFactory.defaultDatum;
		utm = new UtmProjection();
	}

	/**
	 * Resets the shared projection to zone 1 with the hemisphere flag true, on the current datum.
	 */
	public static void initUtm(){
		utm = new UtmProjection(_datum.ell.getSemiMajorAxis(), _datum.ell.getFlattening(), 1, true);
	}
	
	/**
	 * conver: 3 puntos de la rejilla del mapa, 4 UTM, 5 MGRS,
	 * 6 formato de CoordUtil con el datum por defecto, resto formato de CoordUtil con el datum del mapa
	 */
	public synchronized String transformaCoord(int conver, Location lonlat){
		String cadena;
		if (conver == 4 || conver == 5){
			from[0] = lonlat.getLatitude();
			from[1] = lonlat.getLongitude();
	        // The WGS84 location is converted to the map datum first. utm is rezoned only when the
	        // zone or hemisphere changes, with latitude >= 0 taken as north. from is then reused
	        // as the easting and northing output.
	        _datum.fromWGS84(from, res);
	        // encapsular esto, es infumable
	        int newZone = GdcToUtmConverter.recalculaZona(res[1]);
	        if (utm.getZone()!=newZone || utm.isNorth()!= res[0]>=0)
	        	utm.setNorthZone(res[0]>=0,newZone);
	        utm.latLonToProj(res[0], res[1], from);
	        if (conver == 4) {
	        	// The text is the zone and latitude letter, then easting and northing truncated to
	        	// whole metres.
	        	cadena = String.valueOf(utm.getZone())+UtmProjection.latitudeToUtmLetter(res[0])+" "+(int)from[0]+" "+(int)from[1];
	        } else {
	        	cadena = utm.convertUTMToMGRS(utm.getZone(), UtmProjection.latitudeToUtmLetter(res[0]), res[0], from[0], from[1], 0);
	        }
		} else if (conver == 3){
				from[0] = lonlat.getLatitude();
				from[1] = lonlat.getLongitude();
		        _datum.fromWGS84(from, res);
		        // Mode 3 uses only the first layer's translator and gives "x|y" as whole grid
		        // units.
		        capasMapa[0].traductor.LatLonToGrid(res[0], res[1], from);
		        cadena = (int)from[0]+"|"+(int)from[1];
		} else if (conver == 6){
				cadena = CoordUtil.formatea(lonlat, conver, DatumFactory.defaultDatum);
		}else{
			cadena = CoordUtil.formatea(lonlat,conver,_datum);
		} 
		return cadena;
	}
	
	/**
	 * Ultima Posicion se salvan una vez por mapa, no por capa
	 */
	public void saveLastPosition(Location loc, int zoomLevel){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppStatus.getInstance()).edit();
		editor.putInt("ultimoMapa_zoom_"+mapName, zoomLevel);
		// Degrees are stored scaled by 1e7 as ints. For example, 40.4167 becomes 404167000, and
		// even 180 degrees (1.8e9) fits below the int limit. commit writes synchronously.
		editor.putInt("ultimoMapa_lat_"+mapName, (int)(loc.getLatitude()*1e7));
		editor.putInt("ultimoMapa_lon_"+mapName, (int)(loc.getLongitude()*1e7));
		editor.commit();
	}
	
	public int restoreLastPosition(Location loc){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppStatus.getInstance());
		// A zoom of -1 means nothing has been saved for this map name. In that case loc is left
		// untouched and -1 is returned.
		int res = settings.getInt("ultimoMapa_zoom_"+mapName,-1);
		if (res!=-1){
			loc.setLatitude(settings.getInt("ultimoMapa_lat_"+mapName,-1) / 1E7);
			loc.setLongitude(settings.getInt("ultimoMapa_lon_"+mapName,-1) / 1E7);
		}
		return res;
	}
	
	
}
