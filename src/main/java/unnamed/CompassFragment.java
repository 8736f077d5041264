/*
 * Shows a compass and variometer view on a fragment page, built in refreshCharts with the maximum
 * speed and vertical speed read in loadPreferences. While resumed it is fed from two sources:
 * orientation sensor callbacks set the bearing, the heading to the next waypoint and the vertical
 * speed, and location events set the speed and the GPS bearing. A menu item toggles GPS
 * orientation, saves the choice under "compass_gps" in the profile preferences and swaps its icon.
 * Optional menu items move to the neighbouring pages. Both listeners are registered in onResume
 * and removed in onPause.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.CompassViewVario;

public class CompassFragment extends BaseFragment2 {

	public CompassViewVario compassView;
	public double maxVerticalVelocity;
	public double maxVelocity;

	public final RouteTracker settings = RouteTracker.getInstance();

	/**
	 * Evaluated once when the fragment is constructed, so later tracker mode changes do not affect
	 * it.
	 */
	public final boolean headingEnabled = settings.isGeocaching() || settings.isWptNav();


	public MenuItem compassMenuItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Ids 10000 and 10300 are the left and right navigation items added in
		// onCreateOptionsMenu; 10100 is the orientation toggle.
		switch (itemId){
			case 10000:
				if(layoutSwitcher!=null) layoutSwitcher.onNavigate(pagePosition, true);
				return true;
			case 10300:
				if(layoutSwitcher!=null) layoutSwitcher.onNavigate(pagePosition, false);
				return true;
			case 10100:
				if(null!= compassView){
					// The view is toggled first, then its new state is read for both the message
					// and the saved preference, so the two stay in agreement.
					compassView.setGpsOriented(!compassView.getGpsOriented());
					Aplicacion.instance.showMessage(getString(compassView.getGpsOriented()?R.string.gps:R.string.brujula),Toast.LENGTH_LONG);
					PreferenceProfiles.getProfilePrefs(null).edit().putBoolean("compass_gps",compassView.getGpsOriented()).apply();
				}
				// Runs even when no view exists; updateMenuIcon then returns early.
				updateMenuIcon();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public int refreshCharts(LinearLayout layout){
		compassView = new CompassViewVario(getActivity());
		LinearLayout.LayoutParams paramsLin= (LinearLayout.LayoutParams) layout.getLayoutParams();
		if ( (landscape) ) {
			// In landscape the view takes the screen width minus the panel. For example, 1920 px
			// wide with a 600 px panel gives 1320 px.
			paramsLin.width=getActivity().getResources().getDisplayMetrics().widthPixels-panelSize;
		} else {
			// In portrait the height is panelSize times heightRatio, truncated, minus 4 dp in
			// pixels. For example, panelSize 500, heightRatio 0.5 and density 2 give 250 - 8 =
			// 242.
			paramsLin.height=(int)((int)(panelSize*heightRatio)-density*4);
		}

		compassView.setHeading(headingEnabled);
		compassView.setveloMax(maxVelocity);
		compassView.setvVeloMax(maxVerticalVelocity);

		layout.addView(compassView);

		// Restores the saved orientation mode; when nothing is stored it is false (not
		// GPS-oriented).
		boolean den = PreferenceProfiles.getProfilePrefs(null).getBoolean("compass_gps",false);
		compassView.setGpsOriented(den);
		updateMenuIcon();
		// Portrait reports the height it used; landscape reports 0.
		if (landscape) {
			return 0;
		} else {
			return paramsLin.height;
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (showNavigation)
			menu.add(0, 10000, 10000,"").setIcon((altIcons || Aplicacion.instance.settings.altIcons)? R.drawable.botones_navigate_leftx: R.drawable.botones_navigate_left ).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Created without an icon; updateMenuIcon sets one once the view exists.
		compassMenuItem = menu.add(0, 10100, 10100,"");
		updateMenuIcon();

		if (showNavigation)
			menu.add(0, 10300, 10300,"").setIcon((altIcons || Aplicacion.instance.settings.altIcons)? R.drawable.botones_navigate_rightx: R.drawable.botones_navigate_right).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	public final void updateMenuIcon(){
		// The menu and the view are created in separate callbacks, so either may still be missing;
		// whichever is created later sets the icon.
		if(null==compassMenuItem||null==compassView) return;
		if (altIcons || Aplicacion.instance.settings.altIcons)
			compassMenuItem.setIcon( compassView.getGpsOriented()? R.drawable.botones_gps_statusx:R.drawable.botones_magnetx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			compassMenuItem.setIcon( compassView.getGpsOriented()? R.drawable.botones_gps_status:R.drawable.botones_magnet).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public SharedPreferences loadPreferences() {
		SharedPreferences settings = super.loadPreferences();
		// Both values are stored as strings and parsed here; a non-numeric string throws
		// NumberFormatException.
		maxVerticalVelocity =  Double.parseDouble(settings.getString("vario_maxvel","6.0"));
		maxVelocity = Double.parseDouble(settings.getString("gps_veloMax","100.0"));
		return settings;
	}
	


	public final Compass.OrientationListener sensorListener = new Compass.OrientationListener() {
	    public final VarioService service = (VarioService) VarioService.getInstance();
		public long lastUpdate;
		@Override
		public void onOrientation(float angle, final float pitch, final float roll, float[] values) {
			if(compassView==null) return;
			final long now = System.currentTimeMillis();
			// Throttles sensor updates to at most one every 100 ms.
			if(now-lastUpdate<100) return;
      lastUpdate = now;
			compassView.setBearing(angle, false);
			// The relative heading is the tracker heading minus the current bearing; for example,
			// heading 90 and bearing 30 give 60. The false flag marks sensor data, while location
			// updates pass true.
			compassView.setHeadingNextWpt(settings.getHeading()-angle, false);
            compassView.setvVelo(service.getVerticalSpeedValue( ));
			compassView.invalidate();
		}
	};
	
	public final LocationListener2 gpsListener =  new LocationListener2() {

		@Override
		public void onEvent(LocationEvent locationEvent) {
			// Location events are ignored while the fragment is inactive or before the view is
			// built.
			if(!isActive() || compassView ==null) return;
			// The raw location speed goes through the app's speed converter before display.
			compassView.setvelo(Aplicacion.instance.settings.speedConverter.convert(locationEvent.location.getSpeed()));
			float angle = locationEvent.location.getBearing();
			compassView.setBearing(angle,true);
			compassView.setHeadingNextWpt(settings.getHeading()-angle, true);
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		Aplicacion.instance.initNotifier.register(LocationEvent.TYPE, gpsListener);
		compass.addListener(sensorListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		Aplicacion.instance.initNotifier.unregister(LocationEvent.TYPE, gpsListener);
		compass.removeListener(sensorListener);
	}

}
