/*
 * Builds the map screen's dashboard, which has wrapped rows of value tiles and an optional top
 * strip of up to three tiles. Components are numbered 0 to 27, and seven parallel 28-entry arrays
 * give each component's width, icon, property index, show mask, reacciona value, data source and
 * user setting. Each tile becomes a DashComponentWrapper that asks its Observable for a value on
 * actualizate. Both build methods clear and refill their wrapper lists, which the getters expose.
 */
package com.obdera.oruxmaps.misviews;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.interfaces.Observable;

import java.util.ArrayList;

public class DashboardManager {
	/**
	 * Wrappers for the tiles in the lower rows, rebuilt by each creaDashboard call.
	 */
	private ArrayList<DashComponentWrapper> dash_comp = new ArrayList<DashComponentWrapper>();
	private ArrayList<DashComponentWrapper> dashUp_comp = new ArrayList<DashComponentWrapper>(3);

	private AppStatus status;
	private ActivityMap activity;

	/**
	 * Tile width per component before density scaling, 212 for wide tiles and 106 for narrow ones;
	 * the value 106 also selects the narrow layout in dameTextView.
	 */
	private int[] sizeBackground = new int[] { 212, 106, 212, 212, 106, 106,
			106, 106, 106, 106, 106, 106, 106, 106, 212, 106, 106, 106, 106,
			106, 106, 106, 106, 212, 106, 106, 106, 106 };
	/**
	 * Drawable per component; -1 marks components 0 and 2, which keep the layout's default image.
	 */
	private int[] icons = new int[] { -1, R.drawable.lens, -1,
			R.drawable.map_name, R.drawable.bearing, R.drawable.mountain,
			R.drawable.speed, R.drawable.gps_accuracy, R.drawable.clock_eta,
			R.drawable.distance, R.drawable.pendiente, R.drawable.speed_avg,
			R.drawable.mountain_plus, R.drawable.filled_mountain,
			R.drawable.route_name, R.drawable.time_eta,
			R.drawable.distance_end, R.drawable.course ,R.drawable.heart,R.drawable.heartdown,R.drawable.heartup,R.drawable.heartmed,R.drawable.heartbat
	,R.drawable.wptname,R.drawable.vmg,R.drawable.compass,R.drawable.sunup,R.drawable.sundown};
	
	/**
	 * Property index handed to each component's Observable; entries the constructor leaves unset
	 * stay 0.
	 */
	private int propiedad[] = new int[28];

	// bitmask of the states in which each component is shown:
	// 1 always, 2 tracking, 4 logging, 8 routing, 16 compass
	private int [] nivelMuestra = new int[]{7, 7, 7, 7, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 7, 8, 8, 8,7,7,7,7,7,8,8,16,6,6};
	/**
	 * Per-component value copied onto each wrapper's reacciona field; this class never reads it
	 * back.
	 */
	private int [] reacciona = new int[]{3,4,16,8,1,1,1,1,1,1,1,1,1,1,8,1,1,1,32,32,32,32,32,1,1,64,1,1};
	
    /**
     * Data source per component; a null entry keeps that component off both dashboards.
     */
    private Observable [] observables;

	/**
	 * A null logger argument leaves its components' sources null, so those components are never
	 * shown.
	 */
	public DashboardManager(ActivityMap activity, TrackLogger trackLogger, RutaTracker ruta , HeartLogger heartLogger) {
		propiedad[1]=1;
		propiedad[2]=2;
		propiedad[3]=3;
		propiedad[5]=1;
		propiedad[6]=2;
		propiedad[7]=3;
		propiedad[8]=4;
		propiedad[9]=5;
		propiedad[10]=9;
		propiedad[11]=6;
		propiedad[12]=7;
		propiedad[13]=8;
		propiedad[14]=1;
		propiedad[16]=2;
		propiedad[17]=3;
		propiedad[19]=1;
		propiedad[20]=2;
		propiedad[21]=3;
		propiedad[22]=4;
		propiedad[23]=5;
		propiedad[24]=4;
		propiedad[25]=4;
		propiedad[26]=5;
		propiedad[27]=6;
		
		this.status = AppStatus.getInstance();
		this.activity = activity;

		// data source of each dashboard component
		Observable [] observables = {activity,activity,activity,activity,
		trackLogger, trackLogger, trackLogger, trackLogger, trackLogger,
		trackLogger, trackLogger, trackLogger, trackLogger, trackLogger,
		ruta,ruta,ruta,ruta,
		heartLogger,heartLogger,heartLogger,heartLogger,heartLogger,
		ruta,ruta,activity,activity,activity
		};
		
		
		this.observables=observables;

	}
	
	public ArrayList<DashComponentWrapper> getDash_comp(){
		return dash_comp;
	}
	
	public ArrayList<DashComponentWrapper> getDashUp_comp(){
		return dashUp_comp;
	}

	public ArrayList<LinearLayout> creaDashboard(int anchoPantalla,
			float dips,boolean tracking,boolean logging,boolean routing,boolean compass) {
		dash_comp.clear();
		DashComponentWrapper tvs;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(status);
		int vactual;
		ArrayList<LinearLayout> filas = new ArrayList<LinearLayout>(6);
		LinearLayout fila = null;

		// One setting per component in component order, so index i here matches index i in every
		// other array.
		boolean[] cuadroMandos = new boolean[] {
				settings.getBoolean("dashboard_coord",true),
				settings.getBoolean("dashboard_zoom",true),// 1 lente
				settings.getBoolean("dashboard_datum", false),
				settings.getBoolean("dashboard_name", false),// 3 mapa
				settings.getBoolean("dashboard_header",true),
				settings.getBoolean("dashboard_altitude",true),
				settings.getBoolean("dashboard_speed", true),
				settings.getBoolean("dashboard_precision", false),
				settings.getBoolean("dashboard_time", true),// 8 clock
				settings.getBoolean("dashboard_distance",true),
				settings.getBoolean("dashboard_icl",true),
				settings.getBoolean("dashboard_avgspped", false),
				settings.getBoolean("dashboard_upalt", false),
				settings.getBoolean("dashboard_downalt", false),
				settings.getBoolean("dashboard_route", false),
				settings.getBoolean("dashboard_eta", false),
				settings.getBoolean("dashboard_distgeocache", false),
				settings.getBoolean("dashboard_rumbopoi", false),
				settings.getBoolean("dashboard_bpm", false),// 18 heart
				settings.getBoolean("dashboard_bpmmin", false),
				settings.getBoolean("dashboard_bpmmax", false),
				settings.getBoolean("dashboard_bpmmed", false),
				settings.getBoolean("dashboard_bpmbat", false),
				settings.getBoolean("dashboard_wptname", false),
				settings.getBoolean("dashboard_vmg", false),
				settings.getBoolean("dashboard_compass", false),// 25 brujula
				//sunrise
				settings.getBoolean("dashboard_sunrise", false),
				//sunset
				settings.getBoolean("dashboard_sunset", false)

		};

		// Starting at the full width forces the first shown component to open a row, so fila
		// is set before its first use.
		vactual = anchoPantalla;
		
		// Mode mask matched against nivelMuestra. For example, tracking plus logging gives
		// 1+2+4=7, so a logging-only component (4) shows but a routing-only one (8) does not.
		int estado = 1;
		if (tracking)
			estado += 2;
		if (logging)
			estado += 4;
		if (routing)
			estado += 8;
		if (compass)
			estado += 16;
		for (int i = 0; i < cuadroMandos.length; i++) {
			if (cuadroMandos[i]&&observables[i]!=null)
				if ((nivelMuestra[i] & estado)!=0){
					tvs = dameTextView(i);
					// Row packing example: with width 480 and dips 1.5, tiles are 318 and 159 px.
					// A wide tile opens a row at 318, a narrow one fits at 477, and the next
					// narrow one would reach 636, so it opens a new row at 159.
					vactual += (int) (sizeBackground[i] * dips);
					if (vactual > anchoPantalla) {
						fila = new LinearLayout(activity);
						fila.setOrientation(LinearLayout.HORIZONTAL);
						fila.setLayoutParams(new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.WRAP_CONTENT,
								FrameLayout.LayoutParams.WRAP_CONTENT));
						filas.add(fila);
						vactual = (int) (sizeBackground[i] * dips);
					}
					fila.addView(tvs.dash_ll);
					dash_comp.add(tvs);
				}

		}

		return filas;
	}

	
	public LinearLayout creaDashboardUp(LinearLayout lnrLoDashUp,int anchoPantalla,float dips,boolean tracking,boolean logging,boolean routing) {
		dashUp_comp.clear();
		lnrLoDashUp.removeAllViews();
		// The strip is built only when enabled and tracking is on, so the mask here always
		// includes 2; with no compass bit, component 25 (mask 16) can never appear in it.
		if (status.muestra_dash_up&&tracking) {
			DashComponentWrapper tv;
			TextView tvc;
			String [] valores = status.getResources().getStringArray(R.array.entries_list_db_comp);
			View llo = activity.getLayoutInflater().inflate(R.layout.dash_comp_sup, null);
			lnrLoDashUp.addView(llo);
			LinearLayout ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup1);
			int estado = 1;
			if (tracking)
				estado += 2;
			if (logging)
				estado += 4;
			if (routing)
				estado += 8;
			// dash_up holds a component number per slot, and 0 leaves the slot empty. A slot that
			// fails the mask or has no source is hidden with GONE; for example, with routing off,
			// a slot set to 15 (mask 8) is hidden.
			if (status.dash_up[0]>0 && (nivelMuestra[status.dash_up[0]] & estado)!=0 && observables[status.dash_up[0]]!=null) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text1);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[0]],propiedad[status.dash_up[0]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text12);
				// The caption is the component's entry in entries_list_db_comp, indexed by
				// component number.
				tvc.setText(valores[status.dash_up[0]]);
				tv.nivelMuestra=nivelMuestra[status.dash_up[0]];
				tv.reacciona = reacciona[status.dash_up[0]];
				dashUp_comp.add(tv);
			}else{
				ll.setVisibility(View.GONE);			
			}
			ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup2);
			if (status.dash_up[1]>0 && (nivelMuestra[status.dash_up[1]] & estado)!=0 && observables[status.dash_up[1]]!=null) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text2);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[1]],propiedad[status.dash_up[1]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text22);
				tvc.setText(valores[status.dash_up[1]]);
				tv.nivelMuestra=nivelMuestra[status.dash_up[1]];
				tv.reacciona = reacciona[status.dash_up[1]];
				dashUp_comp.add(tv);
			}else{
				ll.setVisibility(View.GONE);			
			}
			ll = (LinearLayout) llo.findViewById(R.id.ld_dash_sup3);
			if (status.dash_up[2]>0 && (nivelMuestra[status.dash_up[2]] & estado)!=0 && observables[status.dash_up[2]]!=null) {
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text3);
				tv = new DashComponentWrapper(ll, tvc, observables[status.dash_up[2]],propiedad[status.dash_up[2]]);
				tvc = (TextView) llo.findViewById(R.id.TV_dash_text32);
				tvc.setText(valores[status.dash_up[2]]);
				tv.nivelMuestra=nivelMuestra[status.dash_up[2]];
				tv.reacciona = reacciona[status.dash_up[2]];
				dashUp_comp.add(tv);
			}else{	
				ll.setVisibility(View.GONE);			
			}
		}
		return lnrLoDashUp;
	}

	/**
	 * Inflates one lower tile sized by its width entry, sets its icon when it has one, and wraps
	 * it with the component's source, property index and masks.
	 */
	private DashComponentWrapper dameTextView(int tipo) {
		LinearLayout llo = (LinearLayout) activity.getLayoutInflater().inflate(
				sizeBackground[tipo] == 106 ? R.layout.dash_comp_old
						: R.layout.dash_comp_old_l, null);
		TextView tvc = (TextView) llo.findViewById(R.id.TV_dash_text);
		ImageView imv = (ImageView) llo.findViewById(R.id.IV_dash);
		if (icons[tipo] != -1)
			imv.setBackgroundResource(icons[tipo]);
		DashComponentWrapper tv = new DashComponentWrapper(llo, tvc, observables[tipo],propiedad[tipo]);
		tv.nivelMuestra=nivelMuestra[tipo];
		tv.reacciona = reacciona[tipo];
		return tv;
	}

    public static class DashComponentWrapper {
    	public int nivelMuestra;
    	public int reacciona;
    	
        private Observable obs;
        private int propiedad;
        private TextView dash_tv;
        private LinearLayout dash_ll;

        public DashComponentWrapper(LinearLayout dash_ll,TextView dash_tv, Observable obs,int propiedad) {
            this.dash_ll=dash_ll;
            this.dash_tv=dash_tv;
            this.propiedad=propiedad;
            this.obs = obs;
        }

        /**
         * Reads the value afresh on each call, so the text follows the source whenever this is
         * invoked.
         */
        public void actualizate() {
        	dash_tv.setText(obs.dameValor(propiedad));
        }


    }

}
