package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.view.GestureDetector;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.obdera.oruxmaps.misviews.DashboardManager;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;
import java.util.ArrayList;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener, Observable {

	{ // INSTANCE INIT
		dash_comp = new ArrayList<DashboardManager.DashComponentWrapper>();
		dashUp_comp = new ArrayList<DashboardManager.DashComponentWrapper>(3);
	}

	// VARIABLES
	private AppStatus aplicacion;

	private LinearLayout lnrLoDashboard;
	private TextView textViewDistancia;
	private LinearLayout lnrLoDashUp;
	private float dips;
	private int anchoPantalla;

	private DashboardManager dashboardManager;
	private Location coodUltimoPuntoTracking;
	private Location coordCentroMapa;
	private ArrayList<DashboardManager.DashComponentWrapper> dash_comp;
	private ArrayList<DashboardManager.DashComponentWrapper> dashUp_comp;
	private int dashLines;

	private boolean tracking;
	private boolean logging;
	private boolean routing;
	private boolean geocaching;
	private boolean wptNavigation;
	private boolean muestraDistanciaPuntoVerde;

	private boolean muestraBrujula;
	private boolean rotarMapaConBrujula;

	private Dialog progressDialog;


	/**
	 * Closes the map and, unless returning normally with sknt set, reopens the main menu.
	 */
	private void backMainScreen(int retVal) {
		finish();
		// A normal return with sknt set only closes the map; any other case reopens the main menu.
		if (retVal == 0 && aplicacion.sknt)
			return;
		try {
			System.gc();
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		Intent i = new Intent(getApplicationContext(), ActivityMenuPpal.class);
		i.putExtra("ActivityMap", retVal);
		i.putExtra("nomemates", 1);
		startActivity(i);

	}

	private void displayProgressDialog(String msg, String title, DialogInterface.OnCancelListener ocl) {

		ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		progressDialog.setMessage(msg);
		progressDialog.setTitle(title);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(ocl);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}


	private void actualizaDashboard(int reacciona) {
		if (muestraDistanciaPuntoVerde) {
			// Needs both the map centre and the last tracking point set; the distance is scaled by
			// coefUnitsDist before the unit label is appended.
			textViewDistancia.setText(new StringBuilder().append(
					StringUtilities.df2
							.format(coordCentroMapa.distanceTo(coodUltimoPuntoTracking) * aplicacion.coefUnitsDist))
					.append(aplicacion.unitsDist).append(" (")
					.append(StringUtilities.formatter000.format(
							((int) coodUltimoPuntoTracking.bearingTo(coordCentroMapa) + 360) % 360))
					.append("\u00ba)").toString());
		}

		for (DashboardManager.DashComponentWrapper lld : dash_comp) {
			// Only components whose reacciona mask shares at least one bit with the requested
			// flags are refreshed.
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
		for (DashboardManager.DashComponentWrapper lld : dashUp_comp) {
			if ((lld.reacciona & reacciona) != 0)
				lld.actualizate();
		}
	}

	private void placeDashboard() {
		lnrLoDashboard.removeAllViews();
		dash_comp.clear();
		ArrayList<LinearLayout> arrayLnrLoDashboard = dashboardManager.creaDashboard(anchoPantalla, dips, tracking,
				logging, geocaching || routing || wptNavigation, rotarMapaConBrujula || muestraBrujula);

		dashLines = arrayLnrLoDashboard.size() + 1;
		dash_comp = dashboardManager.getDash_comp();
		if (arrayLnrLoDashboard != null) {
			int ii = arrayLnrLoDashboard.size();
			// Lines are added last to first, so the final line the manager returns sits at the top
			// of the layout.
			for (int j = ii - 1; j >= 0; j--) {
				lnrLoDashboard.addView(arrayLnrLoDashboard.get(j));
			}
		}

		dashUp_comp.clear();
		dashboardManager.creaDashboardUp(lnrLoDashUp, anchoPantalla, dips, tracking, logging,
				geocaching || routing || wptNavigation);
		dashUp_comp = dashboardManager.getDashUp_comp();

		// 63 is binary 111111, so every component whose mask uses any of the six low bits
		// refreshes once the dashboard is rebuilt.
		actualizaDashboard(63);
		ajustaBotonerasLaterales();
	}

}
