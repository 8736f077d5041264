/*
 * Writes a track as a TCX XML file. exportTcx builds the file path, opens the stream, records the
 * path on the track and hands off to writeTcx. writeTcx emits one Activity with a Lap for each
 * non-empty segment and a Trackpoint for each point, adding heart rate and cadence when sensor
 * values are present. Both methods log failures and return false.
 */
package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class TcxExporter {
	public static boolean exportTcx(String destino, Track mTrack)  {
		
		// The file name is appended directly, so destino must already end with a path separator or
		// the name is joined onto the directory name.
		String filePath = destino + mTrack.buildFileName(".tcx");
		boolean ok = true;
		File mFile;
		BufferedWriter buf;
		OutputStream os ;
		
		try {
			mFile = new File(filePath);
			os = StorageFiles.openOutputStream2(mFile);
			// The path is stored on the track before writing, so it stays set even when writeTcx
			// fails.
			mTrack.setFilePath(filePath);
			buf = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			ok = writeTcx(mTrack,buf,"UTF-8");
			// The media scan runs whatever writeTcx returned; writeTcx handles its own write
			// errors, so this catch mainly sees failures in opening the file or building the
			// writer.
			FileUtils.scanFile(mFile, Aplicacion.instance);
			return ok;
		} catch (Exception e) {
			Log.e("oruxmaps-->", "error creando tracklog:" + filePath);
			return false;
		}

		
	}
	
	public static boolean writeTcx(Track track, Writer writer, String xmlEncoding) throws Exception {
		// Times are written in UTC with a literal Z suffix, the form TCX timestamps use.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Formatted before the try, so a failure here propagates to the caller rather than being
		// logged and turned into false.
		String fechaString = dateFormat.format(track.getDate());

		try {
			
			writer.write("<?xml version=\"1.0\" encoding=\"");
			writer.write(xmlEncoding);
			writer.write("\" standalone=\"no\" ?>\n");
			writer.write("<TrainingCenterDatabase\n  xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"\n  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\">");

			
			
			track.getObserver();
			
			// The Activities block is emitted only when hasDetailedData returns non-null;
			// otherwise the file holds just the root element.
			if (track.hasDetailedData() != null) {
				writer.write("<Activities>\n");
				writer.write("<Activity Sport=\"Other\">\n");
				writer.write("<Id>");
				writer.write(fechaString);
				writer.write("</Id>\n");
				for (Track.Segment segment : track.getSegments()) {
					// Empty segments are skipped before the try, so unlockRead is not called for
					// them.
					if (segment.size() == 0) {
						continue;
					}
					try {
						
						ArrayList<TrackPoint2>  pointlist = segment.pointList();
			            if (pointlist.size()>0) {
			            	
			            	
			            	// escribimos lap
							writer.write("<Lap StartTime=\"");
							writer.write(dateFormat.format(pointlist.get(0).time));
							writer.write("\">\n");
							writer.write("<TotalTimeSeconds>");
							// Divided by 1000 to give seconds, so a duration of 90000 is written
							// as 90.
							writer.write(String.valueOf(segment.duration/1000));
							writer.write("</TotalTimeSeconds>\n");
							writer.write("<DistanceMeters>");
							writer.write(String.valueOf(segment.totalDistance));
							writer.write("</DistanceMeters>\n");
							writer.write("<Calories>");
							writer.write("0");
							writer.write("</Calories>\n");
							writer.write("<Intensity>");
							writer.write("Active");
							writer.write("</Intensity>\n");
							writer.write("<TriggerMethod>");
							writer.write("Location");
							writer.write("</TriggerMethod>\n");
							writer.write("<Track>\n");
									for (TrackPoint2 point: pointlist) {
							        	writer.write("<Trackpoint>\n");	
							        	
										writer.write("<Time>");
										writer.write(dateFormat.format(point.time));
										writer.write("</Time>\n");
										
										writer.write("<Position>");
										writer.write("<LatitudeDegrees>");
										
										// Locale.US keeps a dot as the decimal separator whatever
										// the device locale, and seven decimals turn 41.5 into
										// 41.5000000.
										writer.write(String.format(Locale.US, "%.7f", point.latitude));
										
										writer.write("</LatitudeDegrees>\n");
										writer.write("<LongitudeDegrees>");
										
										writer.write(String.format(Locale.US, "%.7f", point.longitude));
										
										writer.write("</LongitudeDegrees>\n");
										writer.write("</Position>\n");
										
										
										writer.write("<AltitudeMeters>");
										writer.write(String.format(Locale.US, "%.2f", point.elevation));
										writer.write("</AltitudeMeters>\n");
										
										if (point instanceof PacketMeta) {
											PacketMeta pm = (PacketMeta)point;
											
											if (pm.getSensorValues() != null) {
												// [0] = heart rate, [1] = cadence
												float[] metaData = pm.getSensorValues();
												// Only positive values are written, so zero means no
												// reading; the int cast truncates, so 72.8 is
												// written as 72.
												if (metaData[0]>0) {
													writer.write("<HeartRateBpm><Value>\n");
													writer.write(String.valueOf((int)metaData[0]));
													writer.write("</Value></HeartRateBpm>\n");
												}
												if (metaData[1]>0) {
													writer.write("<Cadence>");
													writer.write(String.valueOf((int)metaData[1]));
													writer.write("</Cadence>\n");
												}
											}
										}
										
										writer.write("</Trackpoint>\n");
									}
							writer.write("</Track>\n");
							writer.write("</Lap>\n");
			            }
			            
					} finally {
						segment.unlockRead();
					}
				}
				writer.write("</Activity>\n");
				writer.write("</Activities>\n");
			}
	
			writer.write("</TrainingCenterDatabase>\n");
			// The writer is closed on both the success and the failure path, so callers must not
			// use it afterward.
			writer.close();
		} catch (Exception e) {
			
			Log.e("oruxmaps-->", "error creando tracklog");
			try {
				writer.close();
			} catch (Exception e2) {
			}
			return false;
		}
	    
		return true;
	}
}
