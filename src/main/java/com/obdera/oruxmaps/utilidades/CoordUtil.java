/*
 * Converts coordinates between typed text, formatted strings and grid systems. leeCoordenada
 * parses one latitude or longitude into signed decimal degrees, while formatea, formateaLat and
 * formateaLon render values in a layout picked by an integer modo. toUtm and fromUtm reset the
 * shared projection in MapaRaiz.utm to each point's zone and hemisphere, so that object keeps the
 * last zone used. formatea's UTM and MGRS modes go through toUtm.
 */
package com.obdera.oruxmaps.utilidades;

import android.location.Location;

import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.TranslatorSwissMercator;
import com.obdera.oruxmaps.geoloc.projection.GdcToUtmConverter;
import com.obdera.oruxmaps.geoloc.projection.UtmProjection;
import com.obdera.oruxmaps.mapas.MapaRaiz;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CoordUtil {
	/**
	 * Optional-digit patterns that keep at most 1, 3, 5 or 8 decimals and drop trailing zeros, so
	 * 46.0 prints as 46 under df1.
	 */
	public static DecimalFormat df1 = new DecimalFormat("##.#");
	public static DecimalFormat df3 = new DecimalFormat("##.###");
	public static DecimalFormat df5 = new DecimalFormat("##.#####");
	public static DecimalFormat df8 = new DecimalFormat("##.########");

	/**
	 * The trailing space is used in degree-minute text; charAt(0) is taken where the next value or
	 * hemisphere letter must follow the sign directly.
	 */
	private static final String degreeSign = "º ";
	private static final String minuteSign = "' ";
	public static NumberFormat nf  = NumberFormat.getInstance(Locale.ENGLISH);
	
	/**
	 * Accepts one to three space-separated fields, each divided by a further power of 60 and
	 * summed. For example, 40º 26' 46" N becomes 40  26  46  N, the trailing N is stripped, and
	 * the result is 40 + 26/60 + 46/3600 = 40.446111. A comma is read as a decimal point, and a
	 * leading '-' or a trailing S or W makes the result negative. Empty text, an unknown trailing
	 * letter, more than three fields or an unparsable field throws.
	 */
	public static double leeCoordenada(String cd) throws Exception{
		double res = 0d;
		boolean negativa=false;
		// pasa todo a mayusculas, sin espacios en los extremos y con espacios separando campos
		String text = cd.toUpperCase().trim().replace('º',' ').replace('\'', ' ').replace('"', ' ').replace(',', '.');
		int len = text.length();
		if (len<1) throw new Exception();
		if (text.startsWith("-")){
			negativa = true;
			text = text.substring(1, len).trim();
		}else if (text.startsWith("+")){
			text = text.substring(1, len).trim();
		}

		len = text.length();
		char c = text.charAt(len-1);
		if (Character.isLetter(c)){
			switch(c){
				case 'S':
					negativa = true;
				case 'N':
				case 'E':
					break;
				case 'W':
					negativa = true;
					break;
				default:
					throw new Exception();
			}
			text=text.substring(0, len-1).trim();
		}
		String[] tok = text.split("[ ]+");
		if (tok.length==0 || tok.length>3) throw new Exception();
		int div=1;
		for (int i=0;i<tok.length;i++){
			res+=Double.parseDouble(tok[i].trim())/(double)div;
			div*=60;
		}
		if (negativa) res = -res;
		return res;
	}
		
	/**
	 * Modes 0 to 2 first convert the WGS84 location into the given datum, then print decimal
	 * degrees, degrees with decimal minutes, or degrees-minutes-seconds, with N/S and E/W letters
	 * instead of signs. Modes 4 to 7 use the raw WGS84 values. Any other mode, including 3,
	 * returns null.
	 */
	public static String formatea(Location loc, int modo, Datum datum){
		String res = null;
		double[] latlonD = new double[2];
		double[] latlonO = new double[]{loc.getLatitude(), loc.getLongitude()};
		datum.fromWGS84(latlonO, latlonD);
		double[] toUtm = new double[2];
		toUtm[0] = toUtm[1] = 0d;
		double lat = latlonD[0], lon = latlonD[1];
		StringBuilder ft = new StringBuilder(35);
		char l_lat = 'N';

		if (lat < 0) {
			l_lat = 'S';
			lat = -lat;
   		}
		char l_lon = 'E';
		if (lon < 0) {
			l_lon = 'W';
			lon = -lon;
		}

		switch(modo){
			case 0:
				res = ft.append(df5.format(lat)).append(degreeSign.charAt(0)).append(l_lat).append(' ').append(df5.format(lon)).append(degreeSign.charAt(0)).append(l_lon).toString();
				break;
			case 1:
				// Degrees come from truncation and the remaining fraction times 60 gives minutes,
				// so 40.446111 yields 40 and 26.76667, printed with three decimals.
				int gr = (int) lat;
				lat = lat - gr;
				double min = lat * 60;
				int grLon = (int) lon;
				double minLon = (lon - grLon) * 60;
				res = ft.append(gr)
					.append(degreeSign)
					.append(df3.format(min))
					.append(minuteSign.charAt(0))
					.append(l_lat).append(' ')
					.append(grLon)
					.append(degreeSign)
					.append(df3.format(minLon))
					.append(minuteSign.charAt(0))
					.append(l_lon).toString();
				break;
			case 2:
				gr = (int) lat;
				lat = lat - gr;
				min = lat * 60;
				// Seconds are the fractional minutes times 60: 26.76667 gives 46.0, so a latitude
				// of 40.446111 prints as 40º 26' 46"N.
				double sec = (min - (int)min) * 60;
				grLon = (int) lon;
				minLon = (lon - grLon) * 60;
				double secLon = (minLon - (int)minLon) * 60;
				res = ft.append(gr).append(degreeSign)
					.append((int)min)
					.append(minuteSign)
					.append(df1.format(sec))
					.append('"').append(l_lat).append(' ')
					.append(grLon).append(degreeSign)
					.append((int)minLon)
					.append(minuteSign)
					.append(df1.format(secLon))
					.append('"').append(l_lon).toString();
				break;
			case 4: // utm completo
				double[] projected = toUtm(latlonO[0], latlonO[1]);
				// Prints the zone number, the latitude band letter and the two projected values,
				// each cut to whole units.
				res = ft.append((int)projected[0]).append(UtmProjection.latitudeToUtmLetter(latlonO[0])).append(" ").append((int)projected[1]).append(" ").append((int)projected[2]).toString();
				break;
			case 5: // mgrs
				projected = toUtm(latlonO[0], latlonO[1]);
				res = MapaRaiz.utm.convertUTMToMGRS((int)projected[0], UtmProjection.latitudeToUtmLetter(latlonO[0]), latlonO[0], projected[1], projected[2], 0);
				break;
			case 6: // osgb
				res = MapaRaiz.utm.geospatialToOSGB(latlonO[0], latlonO[1]);
				break;
			case 7: // swiss
				projected = TranslatorSwissMercator.WGS84toLV03(latlonO[0], latlonO[1], toUtm);
				res = String.valueOf((int)projected[0])+" "+String.valueOf((int)projected[1]);
				break;
			default:
				break;
		}
		return res;
	}

	/**
	 * Single-value form of formatea's modes 0 to 2, with finer precision (8, 5 and 3 decimals) and
	 * no datum conversion; any other mode returns null. formateaLon mirrors it with E/W.
	 */
	public static String formateaLat(double lat, int modo){
		String res = null;
		StringBuilder ft = new StringBuilder(18);
		char l_lat = 'N';

		if (lat < 0) {
			l_lat = 'S';
			lat = -lat;
   		}

		switch(modo){
			case 0:
				res = ft.append(df8.format(lat)).append(degreeSign.charAt(0)).append(l_lat).toString();
				break;
			case 1:
				int gr = (int) lat;
				lat = lat - gr;
				double min = lat * 60;
				res = ft.append(gr)
					.append(degreeSign)
					.append(df5.format(min))
					.append(minuteSign.charAt(0))
					.append(l_lat).toString();
				break;
			case 2:
				gr = (int) lat;
				lat = lat - gr;
				min = lat * 60;
				double sec = (min - (int)min) * 60;
				res = ft.append(gr).append(degreeSign)
					.append((int)min)
					.append(minuteSign)
					.append(df3.format(sec))
					.append('"').append(l_lat).toString();
				break;
		}
		return res;
	}

	public static String formateaLon(double lon, int modo){
		String res = null;

		StringBuilder ft = new StringBuilder(18);
		char l_lon = 'E';
		if (lon < 0) {
			l_lon = 'W';
			lon = -lon;
		}

		switch(modo){
			case 0:
				res = ft.append(df8.format(lon)).append(degreeSign.charAt(0)).append(l_lon).toString();
				break;
			case 1:
				int gr = (int) lon;
				double min = (lon - gr) * 60;
				res = ft.append(gr)
					.append(degreeSign)
					.append(df5.format(min))
					.append(minuteSign.charAt(0))
					.append(l_lon).toString();
				break;
			case 2:
				gr = (int) lon;
				min = (lon - gr) * 60;
				double sec = (min - (int)min) * 60;
				res = ft.append(gr)
					.append(degreeSign)
					.append((int)min)
					.append(minuteSign)
					.append(df3.format(sec))
					.append('"').append(l_lon).toString();
				break;
		}
		return res;
	}

	// devuelve las coordenadas utm de un punto dado con lat-lon wgs84 en la zona específica del punto
	public static double[] toUtm(double lat, double lon){
		// Returns {zone, first projected value, second projected value}. The shared projection is
		// reset only when its zone or hemisphere differs. The zone comes from the longitude alone
		// and lat >= 0 counts as north, so the equator is treated as northern.
		int numZone;
		double[] from = new double[2];
		numZone = GdcToUtmConverter.recalculaZona(lon);
		UtmProjection utm = MapaRaiz.utm;
		if (utm.getZone()!=numZone || utm.isNorth()!=(lat>=0)) utm.setNorthZone((lat>=0),numZone);
		utm.latLonToProj(lat,lon, from);
		double[] res = new double[]{0d,0d,0d};
		res[0] = (double)GdcToUtmConverter.recalculaZona(lon);
		res[1] = from[0];
		res[2] = from[1];
		return res;
	}
	
	/**
	 * Inverse of toUtm for an explicit zone and hemisphere, returning the two values projToLatLon
	 * writes after the same conditional reset of the shared projection.
	 */
	public static double[] fromUtm(int zona, double x, double y, boolean norte) {
		double res[] = new double[] { 0d, 0d };
		UtmProjection utm = MapaRaiz.utm;
		if (utm.getZone()!=zona || utm.isNorth()!=norte) utm.setNorthZone(norte,zona);
		utm.projToLatLon(x,y,res);
		return res;
	}
}
