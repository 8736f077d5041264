package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;

import com.obdera.oruxmaps.actividades.AppStatus;

public class VersionWrapper {
	
	private static GpsStatus.NmeaListener nmea;

	/**
	 * For example, rotation value 3 gives 270 degrees.
	 */
	public static int displayRotation(Display dis){
		// getRotation() gives quarter turns; convert to degrees
		return dis.getRotation()*90;
	}

	public static void addNMEAListener(){
		// Only one listener is registered; while the field is set, further calls do nothing.
		if (nmea==null){
		nmea= new GpsStatus.NmeaListener() {		
			// Here the parameter nmea is the sentence and hides the static listener field.
			public void onNmeaReceived(long timestamp, String nmea) {
				/*
				$GPGGA: GPS fix data. Fields used here:
					2  latitude
					4  longitude
					9  altitude
					11 geoid undulation
				$GPGGA,015540.211,4140.3853,N,00210.7005,W,0,01,2.97,162.4,M,47.4,M,,*52
				 */
				if (nmea!=null)
				{
					if (nmea.startsWith("$GPGGA"))
					{
						String[] valores=nmea.split(",");
						// A complete GGA sentence has 15 comma fields, as in the sample. There
						// field 11 is 47.4, which gives a correction of -47.4.
						if (valores.length==15)
						{
							if (valores[2].length()>0 && valores[4].length()>0 && valores[9].length()>0 )
							{
								try
								{
									// the geoid undulation, negated, corrects the altitude; one reading is enough
									if (valores[11].length()>0){
										AppStatus.getInstance().gpsAltCorrection=-(Double.parseDouble(valores[11]));
										removeNMEAListener();
									}
								}catch (Exception e){
									Log.i("oruxmaps-->", "correccion alt: error");
								}
							}
						}
					}
				}
			}
		};
		LocationManager locationService=(LocationManager)AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE);
		locationService.addNmeaListener(nmea);

		}
	}
	
	public static void removeNMEAListener(){
		// Stop listening for NMEA sentences
		if (nmea!=null){
			LocationManager locationService=(LocationManager)AppStatus.getInstance().getSystemService(Context.LOCATION_SERVICE);
			locationService.removeNmeaListener(nmea);
			nmea=null;
		}
	}

}
