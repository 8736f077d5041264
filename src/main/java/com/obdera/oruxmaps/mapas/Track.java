/*
 * Holds a recorded track: its segments of track points, its waypoints, a heart-rate log and the
 * summary totals derived from them. Segments and waypoints each have their own read-write lock.
 * Writes take it when a segment is added, points are thinned or waypoints change; reads take it
 * when first or last points or waypoints are looked up. Persistence goes through a TrackDBAdapter:
 * static helpers open a fresh adapter to load, list or delete tracks, while instance methods use
 * the track's own adapter and record the returned id. After loading, restetAnalisis recomputes
 * per-segment and whole-track statistics from the points.
 */
package com.obdera.oruxmaps.mapas;

import android.content.res.Resources;
import android.database.SQLException;
import android.text.format.DateFormat;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.Analyzator;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Track
{
	public static final int MAXPUNTOS=4000;
	
	/**
	 * Segment that new points go to; set by anyadeSegmento, which the constructor calls.
	 */
	public TrackSeg trkActual;
	public int tipo;
	
	/**
	 * Guards segmentos and their point lists; anyadeSegmento and reducePor2TrackLog take it for
	 * writing.
	 */
	public ReentrantReadWriteLock cierreSegementos=new ReentrantReadWriteLock();
	public ReentrantReadWriteLock cierreWpts=new ReentrantReadWriteLock();
	
	/**
	 * -1 until guardaTrackLogDB stores the track, and set back to -1 if that insert fails; it is
	 * also copied into each waypoint added.
	 */
	public long id=-1;
	public String nombre="";
	public String descripcion="";
	public Date fechaInicio;
	public long timeStartTot;
	public float distanceTot;
	public long timeElapseTot;
	public long timeNoMovTot;
	public long timeUpTot;
	public long timeDownTot;
	/**
	 * Start at opposite extremes so any real altitude replaces them; restetAnalisis leaves them
	 * there when there are no segments.
	 */
	public double maxAltTot=-Double.MAX_VALUE;
	public double minAltTot=Double.MAX_VALUE;
	public double upAltTot;
	public double downAltTot;
	public double avgSpeedTot;
	public double avgSpeedMovTot;
	public double maxSpeedTot;
	
	/**
	 * Label-to-value and value-to-label maps of track types, built together lazily by initTipos.
	 */
	private static HashMap<String, Integer>tiposTrack=null;
	private static HashMap<Integer, String>tiposTrackInv=null;
	
	
	public ArrayList<PuntoInteresMapa> wayPoints=new ArrayList<PuntoInteresMapa>(0);
	public ArrayList<TrackSeg> segmentos=new ArrayList<TrackSeg>(0) ;
	
	private ArrayList<HeartLogger.HeartBeatLog> heartBeatLog=new ArrayList<HeartLogger.HeartBeatLog>(0);
	
	private TrackDBAdapter database = new TrackDBAdapter();
	
	/**
	 * Returns the most recently added heart-beat log, or null when there is none.
	 */
	public HeartLogger.HeartBeatLog getCurrentHeartLog(){
		HeartLogger.HeartBeatLog res=null;
		int cont=heartBeatLog.size();
		if(cont>0) res=heartBeatLog.get(cont-1);
		return res;
	}

	/**
	 * Returns the live list, so changes made by callers affect this track.
	 */
	public ArrayList<HeartLogger.HeartBeatLog> getAllHeartBeatLog(){
		return heartBeatLog;
	}
	
	public void addHeartBeatLog(HeartLogger.HeartBeatLog hb){
		heartBeatLog.add(hb);
	}
	public void addHeartBeatLog(ArrayList<HeartLogger.HeartBeatLog> hb){
		heartBeatLog.addAll(hb);
	}
	
	public void resetHeartLog(){
		heartBeatLog.clear();
	}
	
	/**
	 * One continuous run of points with its own statistics, filled by restetAnalisis; being an
	 * inner class, it is created through a Track.
	 */
	public class TrackSeg
	{
		public long id=-1;
		public String name;
		public String desc;
		public float distance;
		public long timeStart,timeElapse;
		public long timeNoMov;
		public long timeUp,timeDown;
		public double maxAlt=-Double.MAX_VALUE;
		public double minAlt=Double.MAX_VALUE;
		public double avgSpeed;
		public double avgSpeedMov;
		public double maxSpeed;
		public double upAlt;
		public double downAlt;
		/**
		 * reducePor2TrackLog resets this to the thinned point count.
		 */
		public int ultimoPuntoGuardado;
		public ArrayList<PuntoTrack> trackPoints=new ArrayList<PuntoTrack>();
	}
	
	public TrackDBAdapter getDatabase()
	{
		return database;
	}
	
	public TrackSeg anyadeSegmento()
	{
		// An empty current segment is reused instead of adding another empty one; only its start
		// time is refreshed.
		if(trkActual==null || trkActual.trackPoints.size()>0)
		{
			try
			{ // Mientras escribo ninguno lee
				cierreSegementos.writeLock().lock();
				trkActual=new TrackSeg();
				// Names are 1-based by position, e.g. with two segments already present the new
				// one is "Segment 3".
				trkActual.name="Segment "+(segmentos.size()+1);
				segmentos.add(trkActual);
			}
			finally
			{
				cierreSegementos.writeLock().unlock();
			}
		}
		trkActual.timeStart=System.currentTimeMillis();
		return trkActual;
	}
	
	public void anyadeWpt(PuntoInteresMapa wpt, boolean update) {
		if(wpt!=null) {
			try {
				wpt.idTrack=id;
				// A waypoint with id -1 is stored first so that it gets an id the update match
				// below can use.
				if(wpt.id==-1) {
					wpt.createInDB();
				}
				cierreWpts.writeLock().lock();
				// With update, an entry with the same id is replaced by the new object, which ends
				// up at the end of the list; without update, duplicates can occur.
				if(update) {
					PuntoInteresMapa poi_rem=null;
					for(PuntoInteresMapa poi: wayPoints) {
						if(poi.id == wpt.id) {
							poi_rem=poi;
							break;
						}
					}
					if(poi_rem!=null) {
						wayPoints.remove(poi_rem);
					}
				}
				wayPoints.add(wpt);
				
			} finally {
				cierreWpts.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Returns the first point of the first non-empty segment, or null when every segment is empty.
	 */
	public PuntoTrack primerPunto()
	{
		try
		{
			PuntoTrack ptm=null;
			cierreSegementos.readLock().lock();
			for(TrackSeg tl:segmentos)
			{
				if(tl.trackPoints.size()>0)
				{
					ptm=tl.trackPoints.get(0);
					break;
				}
			}
			return ptm;
		}
		finally
		{
			cierreSegementos.readLock().unlock();
		}
		
	}
	
	/**
	 * Scans all segments so the result is the last point of the last non-empty segment, or null.
	 */
	public PuntoTrack ultimoPunto()
	{
		try
		{
			PuntoTrack ptm=null;
			cierreSegementos.readLock().lock();
			for(TrackSeg tl:segmentos)
			{
				int size=tl.trackPoints.size();
				if(size>0)
				{
					ptm=tl.trackPoints.get(size-1);
				}
			}
			return ptm;
		}
		finally
		{
			cierreSegementos.readLock().unlock();
		}
		
	}
	
	public PuntoInteresMapa primerWpt()
	{
		try
		{
			cierreWpts.readLock().lock();
			if(wayPoints.size()<=0) return null;
				else return wayPoints.get(0);
		}
		finally
		{
			cierreWpts.readLock().unlock();
		}
	}
	
	/**
	 * Named after its creation time and started with one empty segment, so trkActual is set from
	 * the start.
	 */
	public Track()
	{
		fechaInicio=new Date();
		nombre=DateFormat.format("yyyy-MM-dd kk:mm",fechaInicio).toString();
		anyadeSegmento();
	}
	
	/**
	 * Hit-tests waypoints in list order and returns the first that reports a hit at the point,
	 * else null.
	 */
	public PuntoInteresMapa tap(int x, int y)
	{
		
		try
		{
			cierreWpts.readLock().lock();
			for(PuntoInteresMapa poi:wayPoints)
			{
				if(poi.tap(x, y))	return poi;
			}
		}
		finally
		{
			cierreWpts.readLock().unlock();
		}
		return null;
	}
	
	
	/**
	 * Maps the numeric tipo to its resource label, falling back to "Undefined" for values that are
	 * not listed.
	 */
	public String getTipo()
	{
		String tipoString=Track.tiposTrackInv().get(tipo);
		if(tipoString==null) tipoString="Undefined";
		return tipoString;
	}
	
	// Conserva uno de cada dos puntos y el ultimo
	public void reducePor2TrackLog(TrackSeg seg, int maxPuntos)
	{
		// Nothing happens below maxPuntos. Keeps even indexes before the last, then the last
		// point: 6 points keep 0,2,4,5 (6/2+1 = 4), and 5 points keep 0,2,4.
		int size=seg.trackPoints.size();
		if(size>=maxPuntos)
		{
			int newSize=size/2+1;
			List<PuntoTrack> trackPoints=new ArrayList<PuntoTrack>(newSize);
			try
			{
	            // The segment's list is refilled in place under the write lock, so readers holding
	            // the read lock never see it half cleared.
	            cierreSegementos.writeLock().lock();
	            int i=0;
	            for(i=0; i<size-1;i+=2)
	            {
	                    trackPoints.add(seg.trackPoints.get(i));
	            }
	            trackPoints.add(seg.trackPoints.get(size-1));
	            seg.trackPoints.clear();
	            seg.trackPoints.addAll(trackPoints);
	            seg.ultimoPuntoGuardado=trackPoints.size();
			}finally
			{
                    cierreSegementos.writeLock().unlock();
			}
		}
	}


	
	/**
	 * Builds both maps on the first call.
	 */
	public static HashMap<String,Integer> tiposTrack() {
		if(tiposTrack==null) initTipos();
		return tiposTrack;
	}
	
	/**
	 * Returns the index in the value array whose text equals st; an unknown value gives 0, the
	 * same as the first entry.
	 */
	public static int posicionTipo(int st) {
		String [] tipos_int=AppStatus.getInstance().getResources().getStringArray(R.array.entries_val_tipos_track);
		String comp=st+"";
		for(int i=0;i<tipos_int.length;i++) {
			if(tipos_int[i].equals(comp))
				return i;
		}
		return 0;
	}
	
	public static HashMap<Integer,String> tiposTrackInv() {
		if(tiposTrackInv==null) initTipos();
		return tiposTrackInv;
	}
	
	/**
	 * The two resource arrays are parallel: label i pairs with value i, which must parse as an
	 * int.
	 */
	private static void initTipos() {
		tiposTrack=new HashMap<String, Integer>();
		tiposTrackInv=new HashMap<Integer, String>();
		Resources res=AppStatus.getInstance().getResources();
		final String [] tipos=res.getStringArray(R.array.entries_tipos_track);
		final String [] tipos_int=res.getStringArray(R.array.entries_val_tipos_track);
		for(int i=0;i<tipos.length;i++){
			tiposTrack.put(tipos[i], Integer.parseInt(tipos_int[i]));
			tiposTrackInv.put(Integer.parseInt(tipos_int[i]), tipos[i]);
		}
	}
	
	
	// LOG a BBDD
	public static Track cargaTrack(long rut, boolean reduce)
	{
		// Loads with a new adapter and recomputes statistics; returns null if the track isn't
		// found or a SQLException occurs.
		Track tl = null;
		TrackDBAdapter db=new TrackDBAdapter();
		try
		{
			tl = db.getTrack(rut,reduce);
			if(tl!=null)tl.restetAnalisis();
		}
		catch (SQLException e){}
		return tl;
	}
	
	/**
	 * Deletes the listed tracks, and also their waypoints when wptTambien is set; returns false
	 * only on SQLException.
	 */
	public static boolean removeAllTrackLogDB(ArrayList<Long> lista,boolean wptTambien)
	{
		TrackDBAdapter db=new TrackDBAdapter();
		try
		{
			db.removeTracks(lista,wptTambien);
		}
		catch (SQLException e)
		{
			return false;
		}
		return true;
	}
		/**
		 * Returns null on SQLException, so callers can tell a failure from an empty list.
		 */
		public static ArrayList<Track> dameTrackLogsDB()
		{
			ArrayList<Track> track=new ArrayList<Track>();
			
			TrackDBAdapter db=new TrackDBAdapter();
			try
			{
				track = db.getAllTracks(track);
			}
			catch (SQLException e)
			{
				track=null;
			}
			return track;
		}
			
		
	/**
	 * Keeps the id returned by the insert; on SQLException id becomes -1, which is also what is
	 * returned.
	 */
	public long guardaTrackLogDB()
	{
		try
		{
			id=database.insertTrack(this);
		}
		catch (SQLException e)
		{
			id=-1;
		}
		return id;
	}
	
	/**
	 * Deletes by the current id; returns false on SQLException.
	 */
	public boolean removeTrackLogDB(boolean wptTambien)
	{
		try
		{
			return database.removeTrack(this.id,wptTambien);
		}
		catch (SQLException e)
		{
			return false;
		}
		
	}
	
	public boolean updateTrackLogSoloDB()
	{
		try
		{
			database.updateTrackSolo(this);
		}
		catch (SQLException e)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the adapter's result, or -1 on SQLException.
	 */
	public int updateTrackLogCompletoDB()
	{
		try
		{
			return database.updateTrackCompleto(this);
		 }
		 catch (SQLException e)
		 {
			 return -1;
		 }
	}
		
		// WPT a Bbdd
		public void actualizaWptsBD()
		{
			// Replaces the waypoint list with what the database holds for this id; on SQLException
			// the old list stays.
			try
			{
				cierreWpts.writeLock().lock();
				wayPoints=database.getWptsTrack(id,true);
			}
			catch (SQLException e)
			{
				
			}
			finally
			{
				cierreWpts.writeLock().unlock();
			}
			
		}

	public void restetAnalisis()
	{
		float totalDistancia=0;
		long totalTiempo=0;
		long totalTiempoNoMovimiento=0;
		long totalUp=0;
		long totalDown=0;
		double max_alt=-Double.MAX_VALUE;
		double min_alt=Double.MAX_VALUE;
		double avg_speed=0;
		double avg_speed_mov=0;
		double upAltTot=0;
		double downAltTot=0;
		double maxSpeedTot=0;
		// Segments are renamed 1-based in order, and their descriptions are cleared.
		int cont=1;
		for(TrackSeg trckSeg:segmentos)
		{
			// Result indexes used: 0 distance, 1 average speed, 2 ascent, 3 descent, 4 max
			// altitude, 5 min altitude, 6 and 7 up and down time, 10 max speed.
			double[] analAll=Analyzator.analizaRoute(trckSeg.trackPoints);
			trckSeg.name="Segment "+cont;
			trckSeg.desc="";
			trckSeg.distance=(float) analAll[0];
			totalDistancia+=trckSeg.distance;
			int size=trckSeg.trackPoints.size();
			// Start and elapsed time are taken from the first and last points only when there are
			// at least two; otherwise the previous values stay.
			if(size>1)
			{
				try
				{
					trckSeg.timeStart=trckSeg.trackPoints.get(0).time;
					trckSeg.timeElapse=trckSeg.trackPoints.get(size-1).time-trckSeg.timeStart;
					totalTiempo+=trckSeg.timeElapse;
			    }
			    catch(Exception e)
			    {
			    	   trckSeg.timeStart=System.currentTimeMillis();
				       trckSeg.timeElapse=0;
			    }
			}
			trckSeg.timeUp=(long)analAll[6];
			trckSeg.timeDown=(long)analAll[7];
			totalUp+=trckSeg.timeUp;
			totalDown+=trckSeg.timeDown;
			
			// timeNoMov isn't computed here; the segment's stored value is added as is.
			totalTiempoNoMovimiento+=trckSeg.timeNoMov;
			trckSeg.maxAlt=analAll[4];
			trckSeg.minAlt=analAll[5];
			if (trckSeg.maxAlt>max_alt)
				max_alt=trckSeg.maxAlt;
			if (trckSeg.minAlt<min_alt)
				min_alt=trckSeg.minAlt;
			trckSeg.avgSpeed=analAll[1];
			trckSeg.maxSpeed=analAll[10];
			// Moving speed falls back to the average when there is no stopped time or when stopped
			// time fills the whole span. Otherwise, with millisecond times, it is distance per
			// second: 1200 over 600000 ms with 120000 ms stopped gives 1000*1200/480000 = 2.5.
			if(trckSeg.timeNoMov==0 || trckSeg.timeElapse-trckSeg.timeNoMov<=0)
			{
				trckSeg.avgSpeedMov=trckSeg.avgSpeed;
			}
			else
			{
				trckSeg.avgSpeedMov=1000f*trckSeg.distance/(trckSeg.timeElapse-trckSeg.timeNoMov);
			}
			// Recomputed on each pass from the running totals, so the value after the last segment
			// is the whole-track average.
			if(totalTiempo>0) avg_speed=(1000.0*totalDistancia/totalTiempo);
			trckSeg.upAlt=analAll[2];
			trckSeg.downAlt=analAll[3];
			upAltTot+=trckSeg.upAlt;
			downAltTot+=trckSeg.downAlt;
			
			if(analAll[10]>maxSpeedTot) maxSpeedTot=analAll[10];
			
			cont++; 
		}
		
		
		// Same moving-speed formula applied to the totals; stays 0 when there is no moving time.
		if(totalTiempo-totalTiempoNoMovimiento>0) avg_speed_mov=(1000.0*totalDistancia/(totalTiempo-totalTiempoNoMovimiento));
		
		distanceTot=totalDistancia;
		timeElapseTot=totalTiempo;
		timeNoMovTot=totalTiempoNoMovimiento;
		timeUpTot=totalUp;
		timeDownTot=totalDown;
		maxAltTot=max_alt;
		minAltTot=min_alt;
		avgSpeedTot=avg_speed;
		avgSpeedMovTot=avg_speed_mov;
		this.upAltTot=upAltTot;
		this.downAltTot=downAltTot;
		this.maxSpeedTot=maxSpeedTot;		
		
		// timeStartTot is only updated when the first segment has points.
		if(segmentos.size()>0 && segmentos.get(0).trackPoints.size()>0) {
			timeStartTot=segmentos.get(0).trackPoints.get(0).time;
		}
	}
}
