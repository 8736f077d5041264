/*
 * Moves button views from an inflated template into a target container so that they appear in a
 * chosen toolbar position. purge picks the template from AppStatus.botonera and the orientation
 * flag. It then picks the button id list for the position and relocates each id that it finds.
 */
package com.obdera.oruxmaps.misviews;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;

public class Botonator {
	
	/**
	 * Every button id; position 4 uses this full list instead of a per-side list from AppStatus.
	 */
	public static final int [] botones = {R.id.enable_gps_button,R.id.save_button,R.id.enable_tracklog_button,R.id.zoom_mas_button,
			R.id.zoom_eq_button,R.id.zoom_menos_button,R.id.waypoint_button,R.id.button_clean,
			R.id.waypoint_view_button,R.id.button_doroute,R.id.button_goto,R.id.button_chart,
			R.id.button_mapas,R.id.button_herra,R.id.button_gpsstatus};
	
	
	/**
	 * Load views defined in the virtual buttons in the correct preference  LinearLayout
	 * @return number of child views in v
	 */
	public int purge(ViewGroup v, int posLayout,boolean horizontales){
		int[] aTratar = null;
		AppStatus app = AppStatus.getInstance();
		// Inflating into ll attaches the template to it, and patron is then searched by id.
		LinearLayout ll= new LinearLayout(app);
		
		ViewGroup patron =null;
		switch(app.botonera){
		case 0:
			patron=(ViewGroup)View.inflate(app, horizontales?R.layout.botones_l:R.layout.botones, ll);
			break;
		case 1:
			patron=(ViewGroup)View.inflate(app, horizontales?R.layout.botones_l_2:R.layout.botones_2, ll);
			break;
			
		}
		
		
		switch (posLayout){
		case 0:
			aTratar=app.botonesUp;
			break;
		case 1:
			aTratar=app.botonesDown;
			break;
		case 2:
			aTratar=app.botonesLeft;
			break;
		case 3:
			aTratar=app.botonesRight;
			break;	
		case 4:
			aTratar=botones;
			break;
		}
		
		for (int b:aTratar){
			View mivv = patron.findViewById(b);
			// Ids missing from the chosen template are skipped. A view can have only one parent,
			// so each found view is removed from its template row before it is added to v, and is
			// then tagged with its id.
			if (mivv!=null){
				((LinearLayout)mivv.getParent()).removeView(mivv);
				v.addView(mivv);
				mivv.setTag(b);
			}	
		}	
		
		// The count also includes any children that v held before this call.
		return v.getChildCount();
	}

}
