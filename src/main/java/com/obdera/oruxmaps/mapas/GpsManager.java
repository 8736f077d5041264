/*
 * Singleton that delivers location fixes either from the platform GPS provider or from an external
 * Bluetooth receiver that streams NMEA text sentences. In external mode, connect creates the
 * Bluetooth service once with an internal handler, and requestLocationUpdates only records the
 * listener and the minimum interval. Accepted sentences are parsed in pairs: a GGA builds a
 * Location with position and altitude, then a following RMC adds speed and bearing and hands the
 * Location to the listener. Connection events are forwarded to the state Handler as the MSG_
 * constants.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.bluetooth.BluetoothService;

public class GpsManager {
	private static GpsManager yo;
	private long lastSentLocation;
	private String mConnectedDeviceName = "";
	private AppStatus status;
	private BluetoothService mBTService;
	private Handler mHandler;
	private LocationManager locationManager;
	public static final int MSG_EXTERNAL_CONNECTED = 33330;
	public static final int MSG_CONNECTION_LOST = 33331;
	public static final int MSG_UNABLE_CONNECT = 33332;
	private boolean gga;
	private boolean rmc;
	private long minTime;
	private LocationListener gpsListener;
	private Location currentLocation;
	public boolean requestingUpdates;
	private Handler stateListener;

	//Servicios de localizacion y estado
	
	private GpsManager() {
		this.status = AppStatus.getInstance();
		locationManager = (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
	}

	public static GpsManager getGpsManager(){
		if (yo == null) {
			yo = new GpsManager();
		}
		return yo;
	}
	
	public void connect(String address, Handler stateListener){
		this.stateListener = stateListener;
		// The handler and Bluetooth service are created only on the first connect; later calls
		// reuse them and only replace stateListener.
		if (mHandler == null) {
			initHandler();
			mBTService = new BluetoothService(status, mHandler,BluetoothService.BTMsgType.STRING);
		} //si lo uso para otra cosa no lo anulo
		mBTService.connect(address);
	}
	/**
	 * Requires an earlier connect, because mBTService stays null until then.
	 */
	public void disconnect(){
		mBTService.stop();
	}
	public void requestLocationUpdates(boolean isExternal,long minTime,float minDistance,LocationListener lis,Looper loop){
		// In external mode, minDistance and loop are not used; throttling relies solely on minTime
		// in the read handler.
		if (isExternal) {
			this.minTime = minTime;
			this.gpsListener = lis;
		}
		else 
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, lis, loop);
		
		requestingUpdates = true;
	}
	public void removeUpdates(LocationListener lis){
		// When an external listener is set, it is cleared and lis is not passed to the
		// LocationManager.
		if (gpsListener != null) gpsListener = null;
		else locationManager.removeUpdates(lis);
		requestingUpdates = false;
	}
	public boolean isProviderEnabled(boolean isExternal, String provider){
		// External mode also needs an earlier connect so that mBTService exists.
		if (isExternal) return mBTService.getState() == BluetoothService.STATE_CONNECTED; // connected
		else return locationManager.isProviderEnabled(provider);
	}
	public String getmConnectedDeviceName(){
		return mConnectedDeviceName;
	}
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case BluetoothService.MESSAGE_STATE_CHANGE: // state change
					switch (msg.arg1) {
					case BluetoothService.STATE_CONNECTED: // connected
						if (stateListener != null) stateListener.sendEmptyMessage(GpsManager.MSG_EXTERNAL_CONNECTED);
						break;
					}
					break;
				case BluetoothService.MESSAGE_READ: // sentence read
					// Sentences arriving within minTime of the last delivered fix are dropped, GGA
					// included. With minTime 1000, a sentence 600 ms after a fix is ignored.
					if (System.currentTimeMillis() - lastSentLocation > minTime) 
					trataMensaje((String)msg.obj,msg.arg1);	
					break;
				case BluetoothService.MESSAGE_DEVICE_NAME: // device name
					mConnectedDeviceName = msg.getData().getString("device_name");
					break;
				case BluetoothService.MESSAGE_FAILED: // unable to connect
					if (stateListener != null) stateListener.sendEmptyMessage(GpsManager.MSG_UNABLE_CONNECT);
					break;
				case BluetoothService.MESSAGE_LOST: // connection lost
					if (stateListener != null) stateListener.sendEmptyMessage(GpsManager.MSG_CONNECTION_LOST);
					break;
				}
			}
		};
	}
	private void trataMensaje(String msg, int len) {
		// Six characters is the length of a "$GPGGA" header alone, so such messages carry no data.
		if (gpsListener == null || len <=6)
			return;
		if (msg.startsWith("$GPGGA")) trataGGA(msg.trim());
		else if (msg.startsWith("$GPRMC")) trataRMC(msg.trim());
		// After a full GGA+RMC pair, both flags reset, so the next RMC waits for a fresh GGA.
		if (gga && rmc) {
			gga = false;
			rmc = false;
		}
	}
	private void trataGGA(String cad) {
		if (!checkSum(cad)) return;
		String[] milist = cad.split(",");
		// A GGA must split into exactly 15 fields, with latitude (index 2), longitude (index 4)
		// and altitude (index 9) present.
		if (milist.length == 15 && milist[2].length()>0 && milist[4].length()>0 && milist[9].length()>0){
			currentLocation = new Location(LocationManager.GPS_PROVIDER);
			long t; double alt; double lon;	double lat;
			try	{
				// The fix time comes from the device clock, not from the sentence's own time
				// field.
				t = System.currentTimeMillis();
				alt = Double.parseDouble(milist[9]);
				lat = latitud(milist[2],milist[3]);
				lon = longitud(milist[4],milist[5]);
			}catch (Exception e){
				return;
			}
			// The int cast drops the fractional metres of altitude.
			currentLocation.setAltitude((int)alt);
			currentLocation.setLatitude(lat);
			currentLocation.setLongitude(lon);
			currentLocation.setTime(t);
			gga = true;
		}
	}
	private void trataRMC(String cad) {
		if (!checkSum(cad)) return;
		String[] milist = cad.split(",");
		// Speed in field 7 is in knots and converts to m/s, e.g. 10 knots * 0.514444 = 5.14444
		// m/s; bearing (field 8) is optional and is left unset when empty.
		if (milist.length >= 12 && gga) {
			float bear; float velo;
			if (milist[7].length()>0){
				try	{
					velo = Float.parseFloat(milist[7])*0.514444F;
					bear = milist[8].length()>0 ? Float.parseFloat(milist[8]) : Float.NaN;
				}catch (Exception e){
					return;
				}
				currentLocation.setSpeed(velo);
				if (!Float.isNaN(bear)) currentLocation.setBearing(bear);
				// Set before the listener runs, this starts the minTime window used by the read
				// handler.
				lastSentLocation = System.currentTimeMillis();
				gpsListener.onLocationChanged(currentLocation);
				rmc = true;
			}
		}	
	}
	/**
	 * Input is ddmm.mmmm: two degree digits, then minutes divided by 60; "S" makes the result
	 * negative.
	 */
	private double latitud(String lat,String sign)	{ 
		// 4905.9132 ->49.098552
		double resu = Double.parseDouble(lat.substring(0,2));
		resu += Double.parseDouble(lat.substring(2,lat.length()))/60.0D;
		if (sign.equals("S")) resu = -resu;
		return resu;
	}
	/**
	 * Input is dddmm.mmmm with three degree digits: "00230.0000" with "W" gives 2 + 30/60 = 2.5,
	 * negated to -2.5.
	 */
	private double longitud(String lat,String sign)	{
		double resu = Double.parseDouble(lat.substring(0,3));
		resu += Double.parseDouble(lat.substring(3,lat.length()))/60.0D;
		if (sign.equals("W")) resu = -resu;
		return resu;
	}
	/**
	 * The last two characters are read as hex and compared with the XOR of characters 1 to len-4.
	 * For "$A*41", only 'A' (0x41) is XORed and matches 0x41; a non-hex tail returns false.
	 */
	private boolean checkSum(String cad){
		int len = cad.length();
		if (len<5) return false;
		int crc = 0;
		int origCrc = 0;
		try {
			origCrc = Integer.parseInt(cad.substring(len-2,len),16); 
			// xor of the characters between '$' and '*'
			for(int i=1; i<len-3; i++){
				crc ^= cad.charAt(i);
			}
		} catch(Exception ex){ return false;} 
		return crc == origCrc;	
	}
}
