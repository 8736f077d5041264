package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.mapas.interfaces.CallMeHeartBeat;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.util.Date;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable{

	private MapaRaiz mapaActual;

	private TrackLogger trackActual;
	private boolean logging=false;
	private MosaicView mosaicViewMapa;
	private AppStatus aplicacion; // Referencia a la clase AppStatus

	private boolean modoNoche=false;
	private HeartLogger heartLogger;
	
	private boolean rotarMapaConBrujula=false;
	private boolean muestraBrujula=false;
	private Handler handler;
	private boolean autorrotacionActivada;
	private Location coordCentroMapa;
	private boolean liveTracking=false;
	private boolean viewCursor;

	
	
	/**
	 * Any Throwable from setting the icon is swallowed, so a missing or unsupported icon never
	 * stops the menu from being built.
	 */
	private void setIcon(SubMenu sb, int resId){
		try{
			sb.setIcon(resId);
		}
		catch (Throwable ex) {}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Without a loaded map every item in group 0 is hidden.
		if (mapaActual==null) {
			menu.setGroupVisible(0, false);
			return super.onPrepareOptionsMenu(menu);
		}
		else menu.setGroupVisible(0, true);
		// onPrepareOptionsMenu looks items up by these numeric ids, so an id changed here must be
		// changed there too.
		SubMenu sb =menu.addSubMenu(0,499,0,getString(R.string.menu_track));
			setIcon(sb,android.R.drawable.ic_menu_share);
		sb=menu.addSubMenu(0,22,0,getString(R.string.menu_mapa));
			setIcon(sb,android.R.drawable.ic_menu_mapmode);
		sb=menu.addSubMenu(0,6999,0,getString(R.string.waypoints));
			setIcon(sb,android.R.drawable.ic_menu_mylocation);			
		sb=menu.addSubMenu(0,0,0,getString(R.string.settings));
			setIcon(sb,android.R.drawable.ic_menu_preferences);
		sb=menu.addSubMenu(0,1999,0,getString(R.string.menu_tweaks));
			setIcon(sb,android.R.drawable.ic_menu_edit);
			sb.add(0,30409,0,getString(R.string.pref_app_def_map_mode));
			sb.add(0,686994,0,getString(R.string.pref_app_def_cursor_mode));
			sb.add(0,686996,0,getString(R.string.compass)); 
			sb.add(0,687999,0,getString(R.string.viewer));
			sb.add(0,3999,0,getString(R.string.sets_rot));
			sb.add(0,33,0,getString(R.string.autoload_map));
			sb.add(0,30909,0,getString(R.string.autoload_zoom)); 
			sb.add(0,888999,0,getString(R.string.totales));
			sb.add(0,898999,0,getString(R.string.autosegment)); 
			sb.add(0,2999,0,getString(R.string.sets_luz));
			sb.add(0,687996,0,getString(R.string.lock_downs));
			sb.add(0,55556,0,getString(R.string.select_datum));
			sb.add(0,687997,0,getString(R.string.select_shifts));
		sb=menu.addSubMenu(0,999999,0,getString(R.string.menu_others));
			setIcon(sb,android.R.drawable.ic_menu_more);
			sb.add(0,788999,0,getString(R.string.main)); 
			sb.add(0,998999,0,getString(R.string.medidor)); 
			sb.add(0,9989993,0,getString(R.string.routecreator)); 
			sb.add(0,30709,0,getString(R.string.other_maps)); 
			sb.add(0,9999991,0,getString(R.string.backtrack)); 
			sb.add(0,55555,0,getString(R.string.enable_live_tracking)); 
			sb.add(0,799,0,getString(R.string.menu_geocache));
			sb.add(0,65665,0,getString(R.string.mapdownloader));
			sb.add(0,44444,0,getString(R.string.calcula_area)); 
			sb.add(0,11,0,getString(R.string.help));
			sb.add(0,65669,0,getString(R.string.tour)); 
			sb.add(0,55,0,getString(R.string.acercade));
		return true;
	} 
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mapaActual==null) {
			menu.setGroupVisible(0, false);
			return super.onPrepareOptionsMenu(menu);
		}
		else menu.setGroupVisible(0, true);

		
		MenuItem mi = menu.findItem(33);
		if (aplicacion.autoLoadMapAlways) mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.always));
		else if (aplicacion.autoLoadMap)mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.on));
		else mi.setTitle(getString(R.string.autoload_map)+" "+getString(R.string.off));


		mi = menu.findItem(3999);
		mi.setTitle(getString(R.string.sets_rot)+" "+ (autorrotacionActivada?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(888999);
		mi.setTitle(getString(R.string.totales)+" "+ (aplicacion.totales?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(2999);
		mi.setTitle(getString(R.string.sets_luz)+" "+ (modoNoche?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(30909);
		mi.setTitle(getString(R.string.autoload_zoom)+" "+ (aplicacion.zoomAutoload?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(686996);
		mi.setTitle(getString(R.string.compass)+" "+ ((muestraBrujula || rotarMapaConBrujula) ?getString(R.string.on):getString(R.string.off)));
		mi = menu.findItem(55555);
		// Live tracking is offered only while a track is being logged.
		if (!logging) mi.setVisible(false);
		else{
			mi.setVisible(true);
			mi.setTitle(getString(R.string.enable_live_tracking)+" "+ (liveTracking==true?getString(R.string.on):getString(R.string.off)));
		}
		mi = menu.findItem(65665);
		// The map downloader is offered only for maps that are both online and downloadable.
		mi.setVisible(mapaActual.online && mapaActual.downloadable);

		mi = menu.findItem(687999);
		mi.setTitle(getString(R.string.viewer)+" "+ (viewCursor?getString(R.string.on):getString(R.string.off)));
		 
		mi = menu.findItem(687996);
		// Locking downloads only applies to online maps, so the item is hidden for any other map.
		if( mapaActual.online){
			mi.setVisible(true);
			mi.setTitle(getString(R.string.lock_downs)+" "+ (mapaActual.lockDownloads?getString(R.string.on):getString(R.string.off)));
		}
		else mi.setVisible(false);
			
		return super.onPrepareOptionsMenu(menu);
	}	
	private void cambiaAutorrotacion(boolean c) {
	
		// Passing true locks the screen and marks autorotation off; passing false frees it again.
		// Only ROTATION_0 locks to portrait; every other rotation locks to landscape.
		if (c==true){
			autorrotacionActivada=false; 
			int orientation = getWindow().getWindowManager().getDefaultDisplay().getOrientation(); 
			if (orientation == Surface.ROTATION_0)
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
		      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} 
		else{ 
			autorrotacionActivada=true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	private void activaHeartRate() {
		heartLogger = HeartLogger.getHeartLogger();
		// Every heartbeat callback refreshes the dashboard; the values passed in are not used
		// here.
		heartLogger.connect(aplicacion.heartRateMac, handler, new CallMeHeartBeat(){
			public void callMe(int contacts, long contactime, int hb, int hbmin,
					int avgHb) {
				actualizaDashboard(32);			
			}});		
	}
	private void openPreferences(){
	      Intent settingsActivity = new Intent(this,ActivityPreferencesXML.class);
	      startActivityForResult(settingsActivity,0);
	    }
	
	
	private void routeMode()
	{
		// Route creation is refused while logging, because it starts by resetting the current
		// track.
		if (logging) safeToast(R.string.error_clean, Toast.LENGTH_LONG);
		else {

			this.trackActual.resetTrack();
			
			final View v =getLayoutInflater().inflate(R.layout.route_creator,null);
			final FrameLayout fl = (FrameLayout)findViewById(R.id.main_mapa_view);
			final TextView tv=  (TextView)v.findViewById(R.id.Tv_01);
			final FrameLayout.LayoutParams lo = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);
			lo.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;		
			fl.addView(v,lo);
			
			Button bt1 = (Button)v.findViewById(R.id.Bt_add);
			bt1.setOnClickListener(new View.OnClickListener()
	 		{
	 		public void onClick(View vv) {
	 			// Añado un punto y me marco cual ha sido el i ultimo punto 
	   			if (!trackActual.checkeaInicia()){
	   				fl.removeView(v);
	   				v.setVisibility(View.GONE);
	   			}
	   			else{
	   				// The new point is the map centre, and the waypoint is numbered one past the
	   				// current count, so the first is number 1.
	   				PuntoInteresMapa poi = new PuntoInteresMapa(
							trackActual.track,
							0,
							0,
							coordCentroMapa.getLongitude(),
							coordCentroMapa.getLatitude(),
							0.0,
							new Date(),
							1,
							"WPT"+StringUtilities.formatter000.format(trackActual.track.wayPoints.size()+1),
							"");
					trackActual.anyadeWpt(poi,false);
					
					PuntoTrack pt = new PuntoTrack (poi.lon,poi.lat,0D,0L);
					trackActual.track.trkActual.trackPoints.add(pt);
					int cuantos =trackActual.track.trkActual.trackPoints.size();
					// The label's tag holds the running route length in metres as a Float, and is
					// shown converted by coefUnitsDist.
					if (cuantos<=1) tv.setTag(Float.valueOf(0));
					else {
						float[] d = {0};
						PuntoTrack pt2 = trackActual.track.trkActual.trackPoints.get(cuantos-2);
						// Stored track points keep coordinates scaled by 1E07, so 415000000
						// becomes 41.5 degrees before the distance is measured.
						Location.distanceBetween(poi.lat,poi.lon,pt2.lat/1E07,pt2.lon/1E07, d);
						Float i = (Float)tv.getTag()+ d[0];
						tv.setTag(i);
					}
					tv.setText(StringUtilities.df2.format(((Float)tv.getTag()).floatValue()*aplicacion.coefUnitsDist)+aplicacion.unitsDist);
	   				trackActual.actualizaPosicionamiento();
	   				mosaicViewMapa.invalidate();
	   			}
	   			
	   		}});
	 		
			Button bt2 = (Button)v.findViewById(R.id.Bt_del);
			bt2.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				int cuantosW = trackActual.track.wayPoints.size();
				int cuantosT =trackActual.track.trkActual.trackPoints.size();
				// Taking the smaller count keeps the waypoint list and the track point list
				// shrinking in step.
				int s= Math.min(cuantosW, cuantosT);
				if (s>0 ){
					PuntoInteresMapa p = trackActual.track.wayPoints.get(s-1);
					p.removeFromDB();
					trackActual.track.wayPoints.remove(s-1);
					
					// With two or fewer points before the delete, at most one remains, so the
					// length is zero.
					if (s<=2) tv.setTag(Float.valueOf(0));
					else {
						float[] d = {0};
						PuntoTrack pt2 = trackActual.track.trkActual.trackPoints.get(s-2);
						// The leg from the removed point to the one before it is subtracted before
						// that track point is taken off the list.
						Location.distanceBetween(p.lat,p.lon,pt2.lat/1E07,pt2.lon/1E07, d);
						Float i = (Float)tv.getTag()- d[0];
						tv.setTag(i);
					}
					tv.setText(StringUtilities.df2.format(((Float)tv.getTag()).floatValue()*aplicacion.coefUnitsDist)+aplicacion.unitsDist);
					
					trackActual.track.trkActual.trackPoints.remove(s-1);
					trackActual.actualizaPosicionamiento();
		   			mosaicViewMapa.invalidate();	
				}
		   				   			
			}});
			 	
			Button bt3 = (Button)v.findViewById(R.id.Bt_ok);
			bt3.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				// The analysis is reset before the whole track is written to the database, so the
				// saved track matches its current points.
				trackActual.track.restetAnalisis();
				trackActual.track.updateTrackLogCompletoDB();
		   							   			
			}});
			 	
			Button bt4 = (Button)v.findViewById(R.id.Bt_cancel);
			bt4.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View vv) {
				fl.removeView(v);
				v.setVisibility(View.GONE);
				// Cancelling deletes the stored track first and then clears it in memory.
				trackActual.track.removeTrackLogDB(true);
				trackActual.resetTrack();	
		   			
			}});
			 	
		   			
		}
		
	}
}
