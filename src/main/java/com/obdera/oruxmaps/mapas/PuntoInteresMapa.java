/*
 * Represents a point of interest with a screen position, type, name, description, time, extensions
 * and photo URI, plus the track it belongs to. Its instance database methods use the track's
 * TrackDBAdapter when there is a track and a new adapter otherwise, and they swallow SQLException.
 * Static helpers share lazily built state: type-name maps read from resource arrays and per-type
 * icon bitmaps held through weak references. Other static helpers load, store and remove groups of
 * points.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PuntoInteresMapa extends PuntoMapa{

	/**
	 * Passed to puntosFromDB to load every waypoint instead of those of one type.
	 */
	public static final int NOTRACK = -1;
	public static final int WAIPOINT=1,GEOCACHE=2,PHOTO=3;
	private static HashMap<String,Integer>  tiposWpt = null;
	private static HashMap<Integer,String>  tiposWptInv = null;
	/**
	 * Icons are cached per type through weak references, so the garbage collector may free a
	 * bitmap and getBitmapFromType then reloads it.
	 */
	private static HashMap<Integer, WeakReference<Bitmap>> iconos = null;
	
	
	/**
	 * Stays -1 until assigned; poiFromDB treats any negative id as absent.
	 */
	public long id=-1;
	public long idTrack=-1;
	public String nombre, descripcion;
	public int tipo;
	public Bitmap icono;
	private Track track;
	public Date time;
	public ArrayList<WaypointExtension> extensiones=new ArrayList<WaypointExtension>();
	public String uriFoto;
	
	public PuntoInteresMapa(Track track, int x, int y, double longitud, double latitud, double altitud,
			Date time, int tipo, String nombre, String descripcion) {
		super(x, y, longitud, latitud, altitud);
		this.track = track;
		this.time = time;
		this.tipo=tipo;
		this.nombre=nombre;
		this.descripcion=descripcion;
	}
	
	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	/**
	 * Hit test on a square, strict on both axes. With the point at (100,100), a tap at (124,76)
	 * hits and a tap at (125,100) misses.
	 */
	public boolean tap(int px, int py){
		// margen de error en pixeles alrededor del punto
		int error=25;
		if(Math.abs(this.x-px) < error && Math.abs(this.y-py) < error  )
			return true;
		return false;
	}
	
	public String getTipo(Context ctx){	
		// Falls back to "Waypoint" when the type has no entry in the resource arrays.
		String tipoString = tiposWptInv(ctx).get(this.tipo);
		if(tipoString==null)
			tipoString="Waypoint";
		return tipoString;
	}

	
	public void setIcono(Context ctx, boolean ruta) { 
		int t=tipo;
		// Route points of type 1 or below share icon 0. For example, type 1 gives icon 0, while
		// type 2 keeps icon 2.
		if(ruta){
			if(tipo<=1)
				t=0;
		}
		this.icono = PuntoInteresMapa.getBitmapFromType(ctx,t);
	}

	// ---------------- manejo de base de datos -----------------------------

	private TrackDBAdapter getTrackDB(){
		// Uses the owning track's adapter when there is one, otherwise a new adapter.
		if(track!=null)
			return track.getDatabase();
		return new TrackDBAdapter();
	}
	
	/**
	 * A failed write raises nothing to the caller; the same holds for the other database methods.
	 */
	public void createInDB() {
		try {
			getTrackDB().insertPoi(this,true);
		} catch (SQLException e) {

		}
	}
	
	public void removeFromDB() {
		try {
			getTrackDB().removeWpt(this.id);
		} catch (SQLException e) {

		}
	}
	
	public void updateFromDB() {
		try {
			getTrackDB().updateWpt(this, true);
		} catch (SQLException e) {

		}
	}
	
	//-----------------métodos utilizados para obtener datos estáticos---------------------
	
	private static Bitmap getBitmapFromType(Context ctx, int tipo){
		if(tipo <0 )
			tipo=PuntoInteresMapa.WAIPOINT;
		if (iconos == null)
			iconos = new HashMap<Integer, WeakReference<Bitmap>> ();
		Bitmap bmm;
		if (iconos.containsKey(tipo))  //ya se ha cargado este tipo
		{
			// The weak reference may have been cleared, and a null bitmap triggers a reload from
			// resources.
			bmm = iconos.get(tipo).get();		
			if (bmm==null)
			{
				bmm = bitmapFromRes(ctx,tipo);				
				iconos.remove(tipo);	
				iconos.put(tipo, new WeakReference<Bitmap>(bmm));
			}
		}
		else
		{
			bmm = bitmapFromRes(ctx,tipo);
			iconos.put(tipo, new WeakReference<Bitmap>(bmm));	
		}
		return bmm;
	}
	
	private static Bitmap bitmapFromRes(Context ctx, int tipo){
		Bitmap bitmap;
		String[] iconNames = ctx.getResources().getStringArray(R.array.entries_val_icon_wpt);
		try {
			// Resolves the drawable named at position tipo of entries_val_icon_wpt by reflection.
			// An index out of range or an unknown name falls to the catch, which uses pin1 for
			// positive types and pin2 for 0.
			java.lang.reflect.Field ff = R.drawable.class.getField(iconNames[tipo]);
			int id = ff.getInt(null);
			bitmap = BitmapFactory.decodeResource(ctx.getResources(), id);
		} catch (Exception e) {
			int id;
			if(tipo>0)
				id=R.drawable.pin1;
			else
				id=R.drawable.pin2;
			bitmap = BitmapFactory.decodeResource(ctx.getResources(),id);
		}		
		return bitmap;
	}

	public static HashMap<String,Integer> tiposWpt(Context ctx) {
		if (tiposWpt == null) 
			initTipos(ctx);
		return tiposWpt;
	}

	public static int posicionTipo(Context ctx,int st) {
		String[] tipos_int = ctx.getResources().getStringArray(R.array.entries_val_tipos_wpt);
		// Returns the index whose value string equals st. An unknown type also gives 0, the same
		// as the first entry.
		String comp = st+""; //para comparar
		for(int i=0;i<tipos_int.length;i++)
			if(tipos_int[i].equals(comp)){
				return i;
			}
		return 0;
	}
	
	/**
	 * Map from type id to type name
	 */
	public static HashMap<Integer,String> tiposWptInv(Context ctx) {
		if (tiposWptInv == null)
			initTipos(ctx);
		return tiposWptInv;
	}

	/**
	 * Builds both maps from two parallel resource arrays of names and numeric values. The values
	 * array must be at least as long and hold integers, or indexing or parseInt throws. Duplicate
	 * names or values keep the last entry.
	 */
	private static void initTipos(Context ctx){
		tiposWpt = new HashMap<String, Integer>();
		tiposWptInv = new HashMap<Integer, String>();
		String[] tipos = ctx.getResources().getStringArray(R.array.entries_tipos_wpt);
		String[] tipos_int = ctx.getResources().getStringArray(R.array.entries_val_tipos_wpt);	
		for(int i=0;i<tipos.length;i++){
			tiposWpt.put(tipos[i],Integer.parseInt(tipos_int[i]));
			tiposWptInv.put(Integer.parseInt(tipos_int[i]),tipos[i]);
		}
	}
	
	
	//metodos estaticos para grupos de puntos
	public static ArrayList<PuntoInteresMapa> addPuntosFromDB(ArrayList<PuntoInteresMapa> add, long[] wpts){
		// Changes and returns the passed list. Ids with no stored point are skipped, and a
		// SQLException stops the loop but keeps the points read so far.
		if (add!=null  && wpts!=null && wpts.length!=0){
			PuntoInteresMapa poi;
			TrackDBAdapter db = new TrackDBAdapter();
			try {			 
				for(int i=0;i<wpts.length;i++){
					poi = db.getWpt(wpts[i]);
					if (poi!=null)
						add.add(poi);   
				}
			} catch (SQLException e) {}
		}
		return add;
	}

	public static PuntoInteresMapa poiFromDB(long poi_id){
		PuntoInteresMapa poi =null;
		if (poi_id>-1){
			TrackDBAdapter db = new TrackDBAdapter();
			try {			 
					poi = db.getWpt(poi_id);							
			} catch (SQLException e) {}
		}
		return poi;
	}	
	
	public static void removeFromDB(ArrayList<? extends PuntoInteresMapa> add){
		if (add==null)
			return;
		TrackDBAdapter db = new TrackDBAdapter();
		try {			 
			db.removeWpts(add);							
		} catch (SQLException e) {}
	}
	
	/**
	 * Returns the count reported by insertPois, or 0 on null input or SQLException.
	 */
	public static int  addToDB(ArrayList<? extends PuntoInteresMapa> add){
		if (add==null)
			return 0;
		TrackDBAdapter db = new TrackDBAdapter();
		int cont=0;
		try {			 
			cont = db.insertPois(add);							
		} catch (SQLException e) {}
		return cont;
	}
	
	public static ArrayList<? extends PuntoInteresMapa> puntosFromDB(int tipo){
		TrackDBAdapter db = new TrackDBAdapter();
		ArrayList<? extends PuntoInteresMapa> res;
		try {			 
			if(tipo == NOTRACK)
				res = db.getAllWpts(true);
			else
				res = db.getAllWptsTipo(tipo);
			return res;
		}catch (SQLException e) {}
		return new ArrayList<PuntoInteresMapa>(0);
	}
	
}
