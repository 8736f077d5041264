/*
 * Singleton that starts and stops position tracking from a Bluetooth NMEA reader, an
 * ExternalSource or the platform GPS provider, chosen from settings and the useService argument.
 * start records the threshold and the outside listener, stopping any running session first. stop
 * unregisters the source that start chose and clears the session state. Each fix passes through
 * updateAccuracy, which writes the accuracy and satellite count into a shared dashboard cell and
 * colours it red above accuracyThreshold. A one-shot network listener can supply a first position
 * when no recent GPS fix exists.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Iterator;
import java.util.Locale;

public class GpsLocationTracker {
	/**
	 * Set lazily by getInstance.
	 */
	public static GpsLocationTracker instance;
	public final EventBus eventBus;
	/**
	 * Accuracy above which updateAccuracy paints the cell red; start sets it.
	 */
	public double accuracyThreshold;
	/**
	 * Tells stop whether to stop the ExternalSource. It is assigned at the end of start, after any
	 * stop() call there has used the old value.
	 */
	public boolean useService;
	/**
	 * Copied from settings.noInternalGps on each start and reported by isRestricted.
	 */
	public boolean restricted;
	public final Aplicacion application = Aplicacion.instance;
	public final LocationManager locationManager = (LocationManager) this.application.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * True between start and stop. handleLocation ignores fixes while it is false.
	 */
	public boolean running;
	/**
	 * Most recent fix, cleared by stop. The network listener and handleLocation fill it only when
	 * it is empty, so they never replace a fix already stored; GpsLocator always overwrites it.
	 */
	public Location lastLocation;
	public ExternalSource externalSource;
	/**
	 * Listener passed to start; dispatchLocation forwards each GPS fix to it.
	 */
	public LocationListener externalListener;
	public final DashboardModel infoPanel = Aplicacion.instance.prefsHelper;
	/**
	 * Dashboard cell for the PRECISION field: value holds the accuracy and decimals holds the
	 * satellite count.
	 */
	public final DashboardModel.DashboardCell displayState = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.PRECISION);

	public final GpsStatus.Listener satelliteListener = new GpsListener();
	public final LocationListener networkListener = new NetworkListener();
	public final LocationListener gpsListener = new GpsLocator();

	public GpsLocationTracker() {
		this.eventBus = Aplicacion.instance.initNotifier;
	}

	public static GpsLocationTracker getInstance() {
		if (instance == null) {
			synchronized (GpsLocationTracker.class) {
				if (instance == null) {
					instance = new GpsLocationTracker();
				}
			}
		}
		return instance;
	}

	public class GpsListener implements GpsStatus.Listener {
		/**
		 * Time of the last satellite recount, used to throttle recounts to one every two seconds.
		 */
		private long lastCheckTime;

		GpsListener() {
		}

		@Override // android.location.GpsStatus.Listener
		@SuppressLint({"MissingPermission"})
		public void onGpsStatusChanged(int event) {
			long currentTimeMillis = System.currentTimeMillis();
			// 4 is GpsStatus.GPS_EVENT_SATELLITE_STATUS; recount at most every two seconds
			if (event == 4 && currentTimeMillis - this.lastCheckTime > 2000) {
				this.lastCheckTime = currentTimeMillis;
				int satelliteCount = 0;
				try {
					// Counts only satellites with a positive signal-to-noise ratio. If the query
					// throws, the count reached so far is shown.
					Iterator<GpsSatellite> it = locationManager.getGpsStatus(null).getSatellites().iterator();
					while (it.hasNext()) {
						if (it.next().getSnr() > 0.0f) {
							satelliteCount++;
						}
					}
				} catch (Exception ignored) {
				}
				displayState.decimals = " (" + String.valueOf(satelliteCount) + ")";
			}
			// Runs on every status event, not only the throttled ones, so the cell keeps following
			// lastLocation.
			updateAccuracy();
		}
	}

	protected class NetworkListener implements LocationListener {
		NetworkListener() {
		}

		@Override // android.location.LocationListener
		public void onLocationChanged(Location location) {
			// Only the first fix of a session is stored, so an existing GPS fix is kept.
			if (lastLocation == null) {
				lastLocation = location;
				updateAccuracy();
			}
			// Unregisters itself after one fix, so the network provider supplies a single first
			// position.
			locationManager.removeUpdates(networkListener);
			eventBus.post(new LocationEvent(location, 0.0d, 0.0d, 0L));
		}

		@Override // android.location.LocationListener
		public void onProviderDisabled(String provider) {
		}

		@Override // android.location.LocationListener
		public void onProviderEnabled(String provider) {
		}

		@Override // android.location.LocationListener
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	public class GpsLocator implements LocationListener {
		GpsLocator() {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Stores a copy, so later changes to the caller's Location object do not reach
			// lastLocation.
			Location copy = new Location(location);
			lastLocation = copy;
			updateAccuracy();
			// GPS fixes go to the outside listener; the network path posts to the event bus
			// instead.
			dispatchLocation(copy);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Handles fixes pushed from outside. A fix with speed is treated as a full GPS fix; any other
	 * fix only seeds an empty lastLocation and is then posted to the event bus.
	 */
	public void handleLocation(Location location) {
		if (this.running) {
			if (location.hasSpeed()) {
				this.gpsListener.onLocationChanged(location);
			} else if (this.lastLocation == null) {
				this.lastLocation = location;
				updateAccuracy();
				this.eventBus.post(new LocationEvent(location, 0.0d, 0.0d, 0L));
			}
		}
	}

	@SuppressLint({"MissingPermission"})
	public Location getLastKnownLocation(boolean queryProviders) {
		Location location = this.lastLocation;
		if (location != null) {
			return location;
		}
		// With no cached fix, asks the GPS provider and then the network provider, ignoring any
		// exception. It returns null when neither has a fix.
		if (queryProviders) {
			LocationManager locationManager = (LocationManager) Aplicacion.instance.getSystemService(Context.LOCATION_SERVICE);
			Location providerLocation = null;
			try {
				providerLocation = locationManager.getLastKnownLocation("gps");
			} catch (Exception ignored) {
			}
			if (providerLocation == null) {
				try {
					providerLocation = locationManager.getLastKnownLocation("network");
				} catch (Exception ignored) {
				}
			}
			return providerLocation;
		}
		return null;
	}

	public String buildQueryString() {
		Location lastKnownLocation = getLastKnownLocation(true);
		if (lastKnownLocation != null) {
			// Coordinates are made non-negative, truncated to tenths of a degree and packed as
			// (lat+2345)*10000 + lon + 2345. For example, 40.0 and -3.5 give 1300 and 1765, so
			// ll=36454110. Without any fix the method returns null.
			long latitude = (long) ((lastKnownLocation.getLatitude() + 90.0d) * 10.0d);
			long longitude = (long) ((lastKnownLocation.getLongitude() + 180.0d) * 10.0d);
			String str = InstallationId.getInstallationId(Aplicacion.instance) + Aplicacion.instance.getAdvertisingId();
			return "?ll=" + ((((latitude + 2345) * 10000) + longitude) + 2345) + HttpRequestUtil.encodeParam("lo", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()) + HttpRequestUtil.encodeParam("an", AppInfo.appName) + HttpRequestUtil.encodeParam("de", AppInfo.deviceName) + HttpRequestUtil.encodeParam("ve", AppInfo.version) + HttpRequestUtil.encodeParam("as", XorCodec.xorEncrypt(str, "YOUR_XOR_KEY"));
		}
		return null;
	}

	public final void dispatchLocation(Location location) {
		// Does nothing when no listener was passed to start, or after stop has cleared it.
		LocationListener locationListener = this.externalListener;
		if (locationListener != null) {
			locationListener.onLocationChanged(location);
		}
	}

	public void stop() {
		// Undoes the source that start registered, using the same externalGpsEnabled and
		// useService tests that start used.
		if (this.application.settings.externalGpsEnabled) {
			NmeaTracker.getInstance().clearListener();
			// The reader closes the GPS and goes back to the AIS layer's source when that layer is on.
			NmeaTracker.getInstance().stop();
			if (this.application.settings.aisActive) {
				NmeaTracker.getInstance().start();
			}
		} else if (this.useService) {
			ExternalSource externalSource = this.externalSource;
			if (externalSource != null) {
				externalSource.stop();
			}
		} else {
			try {
				this.locationManager.removeUpdates(this.gpsListener);
			} catch (Exception ignored) {
			}
			try {
				this.locationManager.removeGpsStatusListener(this.satelliteListener);
			} catch (Exception ignored) {
			}
		}
		// Removed on every path, because start can register the network listener next to the
		// ExternalSource or the platform GPS.
		try {
			this.locationManager.removeUpdates(this.networkListener);
		} catch (Exception ignored) {
		}
		this.externalListener = null;
		this.running = false;
		// Clearing the fix lets the next session's first network fix or pushed fix be stored
		// again.
		this.lastLocation = null;
		resetDisplay();
	}

	@SuppressLint({"MissingPermission"})
	public void start(boolean useService, boolean useNetwork, long minTime, double accuracyThreshold, LocationListener locationListener) {
		this.accuracyThreshold = accuracyThreshold;
		this.restricted = this.application.settings.noInternalGps;
		// Stopping first also clears externalListener and lastLocation before the new values are
		// set.
		if (this.running) {
			stop();
		}
		resetDisplay();
		AppSettings appSettings = this.application.settings;
		if (appSettings.externalGpsEnabled) {
			NmeaTracker.getInstance().setLocationListener(this.gpsListener);
			// Started again, the reader connects to the chosen Bluetooth GPS instead of the AIS source.
			NmeaTracker.getInstance().stop();
			NmeaTracker.getInstance().start();
		} else if (useService) {
			if (this.externalSource == null) {
				this.externalSource = new ExternalSource();
			}
			this.externalSource.start(this.application.settings.externalSourceId, locationListener, minTime);
		} else if (!appSettings.noInternalGps) {
			try {
				this.locationManager.requestLocationUpdates("gps", minTime, 0.0f, this.gpsListener);
			} catch (Exception ignored) {
			}
			try {
				this.locationManager.addGpsStatusListener(this.satelliteListener);
			} catch (Exception ignored) {
			}
		}
		this.running = true;
		// Seeds a first position. A GPS fix younger than 20 seconds is reused; otherwise, if
		// useNetwork is set and the network provider is enabled, it is asked for one fix.
		if (!appSettings.externalGpsEnabled && !appSettings.noInternalGps) {
			Location lastKnownLocation = null;
			try {
				lastKnownLocation = this.locationManager.getLastKnownLocation("gps");
			} catch (Exception ignored) {
			}
			// A recent fix is shown right away with a coarse accuracy
			if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.getTime() < 20000) {
				this.lastLocation = lastKnownLocation;
				// Forcing accuracy to 1000 makes updateAccuracy show the fix red unless
				// accuracyThreshold is at least 1000.
				lastKnownLocation.setAccuracy(1000.0f);
				updateAccuracy();
				this.eventBus.post(new LocationEvent(lastKnownLocation, 0.0d, 0.0d, 0L));
			} else if (useNetwork && this.locationManager.isProviderEnabled("network")) {
				try {
					this.locationManager.requestLocationUpdates("network", 0L, 0.0f, this.networkListener);
				} catch (Exception ignored) {
				}
			}
		}
		// Assigned last, so a stop() earlier in this call still sees the previous session's value.
		this.useService = useService;
		this.externalListener = locationListener;
	}

	/**
	 * Puts the cell into its no-fix state: dashes, red, and dirty so that it is redrawn.
	 */
	public final void resetDisplay() {
		DashboardModel.DashboardCell dashboardCell = this.displayState;
		dashboardCell.value = "--";
		dashboardCell.decimals = " (--)";
		dashboardCell.color = Color.RED;
		dashboardCell.dirty = true;
		dashboardCell.textSize = this.application.settings.wptTextSize;
	}

	public final void updateAccuracy() {
		// Skipped when there is no fix or the PRECISION field is hidden; the cell then keeps its
		// last value.
		if (this.lastLocation != null && this.infoPanel.isVisible(this.displayState.type)) {
			DashboardModel.DashboardCell dashboardCell = this.displayState;
			// The value is accuracy scaled by altitudeFactor (metres or feet) and truncated. For example, 12.7 m
			// with factor 3.28 gives 41.
			dashboardCell.value = String.valueOf((int) ((double) this.lastLocation.getAccuracy() * this.application.settings.altitudeFactor));
			// Red while the accuracy is worse than the threshold
			if (this.lastLocation.getAccuracy() > this.accuracyThreshold) {
				// Colour 0 is the normal state. dirty is set only when the colour actually
				// changes.
				if (dashboardCell.color == 0) {
					dashboardCell.color = Color.RED;
					dashboardCell.dirty = true;
				}
			} else {
				if (dashboardCell.color != 0) {
					dashboardCell.color = 0;
					dashboardCell.dirty = true;
				}
			}
			this.infoPanel.update(this.displayState);
		}
	}

	public int getSourceCount() {
		return ExternalSource.getCount();
	}

	/**
	 * For an external start: 1 with no source (no Bluetooth adapter for the GPS chosen in the
	 * settings; without a chosen GPS, no other position source), 2 while the adapter is off, else 0.
	 */
	public int getExternalGpsStatus() {
		if (!this.application.settings.externalGpsEnabled) {
			return getSourceCount() == 0 ? 1 : 0;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return 1;
		}
		return adapter.isEnabled() ? 0 : 2;
	}

	public boolean isRestricted() {
		return this.restricted;
	}

	/**
	 * Returns false instead of throwing when the provider query fails.
	 */
	public boolean isProviderEnabled(String provider) {
		try {
			return this.locationManager.isProviderEnabled(provider);
		} catch (Exception ignored) {
			return false;
		}
	}

	public boolean isRunning() {
		return this.running;
	}
}
