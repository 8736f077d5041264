/*
 * A scroll view where the user enters a point either as latitude/longitude or as UTM northing,
 * easting, zone and hemisphere, and gets it back as a latitude/longitude pair. The radio group
 * listener stores the checked id in modo, swaps the labels and the zone row, and converts any text
 * already typed into the new format. calcula later reads the fields according to modo. UTM input
 * goes through the datum held by AppStatus to reach WGS84.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.CoordUtil;

public class ViewGoto extends ScrollView {
	/**
	 * Holds the checked radio button id. It starts at 0, so until the group changes, calcula takes
	 * the latitude/longitude branch.
	 */
	private  int modo;
	private  EditText et_wpt_lat,et_wpt_lon,et_wpt_utm_z;
	private  Spinner sp_ns;
	private  LinearLayout llo_utm;
	private TextView tv_lat, tv_lon;
	/**
	 * In UTM mode, empty or non-numeric fields make the parse calls in calcula throw, and that
	 * exception reaches the caller.
	 */
	public double[] getLatLon() throws Exception {
		double res[] = calcula();
		return res;
	}
	
	public void reset() {
		et_wpt_lat.setText("");
		et_wpt_lon.setText("");
		et_wpt_utm_z.setText("");
	}
	
	public ViewGoto(Context context) {
		super(context);
		init(context);
	}
	
	public ViewGoto(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViewGoto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);	
	}
	
	private void init(Context context) {
		// Inflating into this view first is what lets the findViewById lookups below find the
		// layout's children.
		View.inflate(context, R.layout.gotopointgrad3, this);
		llo_utm = (LinearLayout)findViewById(R.id.Ll_utmZone);
		et_wpt_lat = (EditText)findViewById(R.id.EditTextLat);
    	et_wpt_lon = (EditText)findViewById(R.id.EditTextLon);
    	et_wpt_utm_z = (EditText)findViewById(R.id.Et_utmZone);
    	sp_ns = (Spinner)findViewById(R.id.Sp_ns);
    	tv_lat = (TextView)findViewById(R.id.Tv_lat);
    	tv_lon = (TextView)findViewById(R.id.Tv_lon);
    	RadioGroup rg_coord = (RadioGroup)findViewById(R.id.RadioGroup01);
    	rg_coord.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    		public void onCheckedChanged(RadioGroup group, int pos) {
    			modo = pos;
    			if (pos != R.id.Rb_coord_utm) {
    					llo_utm.setVisibility(View.GONE);
    					tv_lat.setText(R.string.lat);
    					tv_lon.setText(R.string.lon);
    			} else {
    					llo_utm.setVisibility(View.VISIBLE);
    					tv_lat.setText(R.string.ynort);
    					tv_lon.setText(R.string.xeast);
    			}
    			Editable latt = et_wpt_lat.getText();
    			Editable lont = et_wpt_lon.getText();
    			Editable zont = et_wpt_utm_z.getText();
    			// si hay datos y es un cambio en el radiobutton, convertir
    			if (latt==null || latt.length()<=0 || lont==null || lont.length()<=0)return;
    			switch (pos) {
    				case R.id.Rb_coord_degrees:
    					try {
    						// Going back to degrees needs a zone. The latitude field holds the
    						// northing and the longitude field the easting, so fromUtm receives
    						// easting before northing. Spinner position 0 is passed as true.
    						if (zont != null && zont.length()>0){
    							double res[] = CoordUtil.fromUtm(Integer.parseInt(zont.toString()), 
    								Double.parseDouble(lont.toString()), 
    								Double.parseDouble(latt.toString()),
    								(sp_ns.getSelectedItemPosition()==0));
    							double []towgs = new double[2];
    							AppStatus.getInstance().datum.toWGS84(new double[]{res[0],res[1]}, towgs);
    							et_wpt_lat.setText(CoordUtil.formateaLat(towgs[0],0));
    							et_wpt_lon.setText(CoordUtil.formateaLon(towgs[1],0));
    						}
    					} catch (Exception e) {}
    					
    					break;
    				case R.id.Rb_coord_utm:
    					try {
    						double res [] = CoordUtil.toUtm(
    								CoordUtil.leeCoordenada(et_wpt_lat.getText().toString()),
    								CoordUtil.leeCoordenada(et_wpt_lon.getText().toString()));
    						// As used here, the toUtm result holds the zone in slot 0, the easting
    						// in slot 1 and the northing in slot 2. The northing goes into the
    						// latitude field, and a positive northing selects spinner position 0.
    						et_wpt_lat.setText(String.valueOf(res[2]));
    						et_wpt_lon.setText(String.valueOf(res[1]));
    						et_wpt_utm_z.setText(String.valueOf((int)res[0]));
    						sp_ns.setSelection(res[2] > 0?0:1);
		    			} catch (Exception e) {}
    					break;
    			}
    			
    		}
    	});
	}
	
	private double[] calcula() throws Exception {
		double res[] = new double[2];
    	Editable latt = et_wpt_lat.getText();
    	Editable lont = et_wpt_lon.getText();
    	Editable zont = et_wpt_utm_z.getText();
    	// In UTM mode the text is read as northing and easting. The datum conversion writes its
    	// result straight into res.
    	if (modo == R.id.Rb_coord_utm) {
    			double []towgs = CoordUtil.fromUtm(
    				Integer.parseInt(zont.toString()), 
						Double.parseDouble(lont.toString()), 
						Double.parseDouble(latt.toString()),
						(sp_ns.getSelectedItemPosition()==0));
    			AppStatus.getInstance().datum.toWGS84(new double[]{towgs[0],towgs[1]}, res);
    	} else {
    			res[0]= CoordUtil.leeCoordenada(latt.toString());
    			res[1] = CoordUtil.leeCoordenada(lont.toString());
    	}
    	return res;
	}
}
