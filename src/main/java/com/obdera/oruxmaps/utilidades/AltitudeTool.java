/*
 * Fills in altitudes for a track's points and waypoints by querying a configurable HTTP elevation
 * service. corrigeAltitudes splits the points into batches of at most numCoords and hands each
 * batch's coordinates to getAltitudesGM. That method fills the service's URL template, performs
 * the GET and passes the response to extraeDistGM, which reads one number per matching XML
 * element. Results are written back only when their count matches the batch size, and segments and
 * waypoints are each walked while holding the track's matching read lock.
 */
package com.obdera.oruxmaps.utilidades;

import android.util.Log;

import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.Track;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AltitudeTool {

	public static enum SERVICE{
		MAPQUEST,
		GOOGLE
	}
	/**
	 * Describes one elevation service: how many points fit in a request, how pairs are joined, the
	 * URL template, and the XML element that holds each altitude.
	 */
	public static class ServiceAltitude{
		public int numCoords;
		public String separator;
		/**
		 * URL template in which the literal ${coord} is replaced by the joined lat,lon pairs.
		 */
		public String pattern;
		public String tagAltitude;
	}

	/**
	 * Returns false at the first failed or mismatched batch, and batches already written keep
	 * their new values. numCoords must be positive because it divides the point count.
	 */
	public static boolean corrigeAltitudes(Track tk, boolean trackAlt, boolean wptAlt, ServiceAltitude servicio){
		int val = servicio.numCoords; 
		/// Track
		if (trackAlt) {
			try{
				tk.cierreSegementos.readLock().lock();
				for (Track.TrackSeg ts : tk.segmentos) {
					int count = ts.trackPoints.size();
					// The loop runs to l inclusive to pick up the remainder: 250 points with
					// numCoords 100 give 0-99, 100-199 and 200-249, while 200 points give a final
					// empty batch that the size check skips.
					int l = count / val;
					for (int k = 0; k <= l; k++) {
						int ini = k * val;
						int fin = ini + val;
						if (fin > count) {
							fin = count;
						}
						int i;
						double[] lat = new double[fin - (k * val)];
						double[] lon = new double[lat.length];

						for (i = ini; i < fin; i++) {
							PuntoTrack mpt = ts.trackPoints.get(i);
							lat[i - ini] = mpt.lat;
							lon[i - ini] = mpt.lon;
						}
						if (fin - ini > 0) {
							try{
								double[] res=getAltitudesGM(lat, lon, servicio);
								if (res != null && res.length == lat.length) {
									for (i = ini; i < fin; i++) {
										double alt=res[i -ini];
										// Only values between -500 and 20000 replace the stored
										// altitude, truncated to int; any other value leaves the
										// point's previous altitude.
										if(alt>-500 && alt<20000){
											PuntoTrack mpt = ts.trackPoints.get(i);
											mpt.alt = (int) alt;
										}
									}
								} else return false;
							}catch(Exception e){
								Log.e("oruxmaps-->","calling elevation service");
								return false;
							}
						}
					}
				}
			} finally{
				tk.cierreSegementos.readLock().unlock();
			}
		}
		/// Waypoints
		if (wptAlt) {
			try{
				tk.cierreWpts.readLock().lock();
				int count = tk.wayPoints.size();
				int l = count / val;
				for (int k = 0; k <= l; k++) {
					int ini = k * val;
					int fin = ini + val;
					if (fin > count) {
						fin = count;
					}
					int i;
					double[] lat = new double[fin - (k * val)];
					double[] lon = new double[lat.length];

					for (i = ini; i < fin; i++) {
						PuntoInteresMapa mpt = tk.wayPoints.get(i);
						lat[i - ini] = mpt.lat;
						lon[i - ini] = mpt.lon;
					}
					if (fin - ini > 0) {
						try{
							double[] res=getAltitudesGM(lat, lon, servicio);
							if (res != null && res.length == lat.length) {
								for (i = ini; i < fin; i++) {
									PuntoInteresMapa mpt = tk.wayPoints.get(i);
									// Waypoint altitudes are stored as float straight from the
									// response, without the range check used for track points.
									mpt.alt = (float) res[i -ini];
								}
							} else return false;
						}catch(Exception e){
							Log.e("oruxmaps-->","calling elevation service");
							return false;
						}
					}
				}
			} finally{
				tk.cierreWpts.readLock().unlock();
			}
		}
		return true;
	}

	/**
	 * Sends pairs only up to the shorter array's length, for example 40.1,-3.2|40.2,-3.3 with
	 * separator |. A new client with 12-second connect and read timeouts is created and shut down
	 * on each call, and a missing entity or any network or parse error propagates to the caller.
	 */
	public static double[] getAltitudesGM(double[] lat, double[] lon, ServiceAltitude servicio) throws Exception {

		int connection_Timeout = 12000;
		HttpParams my_httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
		HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
		HttpClient client = new DefaultHttpClient(my_httpParams);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lat.length && i < lon.length; i++) {
			sb.append(lat[i]).append(",").append(lon[i]).append(servicio.separator);
		}

		if (sb.length() > 0){
			// Strips the separator appended after the last pair.
			sb.delete(sb.length() - servicio.separator.length(), sb.length());
		}
		String urll = servicio.pattern;

		urll = urll.replace("${coord}", sb.toString());

		HttpGet request = new HttpGet(urll);
		try {
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			if (entity == null)
				throw new Exception();
			InputStream is = entity.getContent();
			try {
				return extraeDistGM(is, servicio);
			} finally {
				is.close();
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Refuses DOCTYPE declarations where the parser supports that, and returns the numeric text of
	 * every tagAltitude element in document order, which the caller relies on to match the order
	 * of the coordinates sent.
	 */
	private static double[] extraeDistGM(InputStream file, ServiceAltitude servicio) throws Exception {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		DocumentBuilder parser = factory.newDocumentBuilder();

		Document xml = parser.parse(file);
		Element root = xml.getDocumentElement();
		if (root == null)
			throw new Exception();
		
		NodeList nl = xml.getElementsByTagName(servicio.tagAltitude);
		int cont = nl.getLength();

		double[] res = new double[cont];
		for (int i = 0; i < cont; i++) {
			Node placemark = nl.item(i);
			// Each element's first child must be a text node holding a number; anything else
			// throws and fails the whole batch.
			res[i] = Double.parseDouble(((Text)placemark.getFirstChild()).getNodeValue());
		}
		return res;
	}
}
