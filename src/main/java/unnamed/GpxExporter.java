package unnamed;

import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a track as GPX 1.1: its waypoints (name, description, elevation, time, type), then one
 * trk with a trkseg per segment. Sensor values of PacketMeta points go into the Garmin
 * TrackPointExtension (hr, atemp, cad), which GpxReader reads back.
 */
public class GpxExporter {

    /** Writes to dir plus a generated .gpx name and sets the track's file path. False on any failure. */
    public static boolean exportGpx(String dir, Track track) {
        String filePath = dir + track.buildFileName(".gpx");
        try {
            File file = new File(filePath);
            OutputStream os = StorageFiles.openOutputStream2(file);
            track.setFilePath(filePath);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            try {
                writeGpx(track, writer, "UTF-8");
            } finally {
                writer.close();
            }
            FileUtils.scanFile(file, Aplicacion.instance);
            return true;
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error creando gpx:" + filePath);
            return false;
        }
    }

    /** The GPX of the track in the given encoding, for uploads. */
    public static ByteArrayOutputStream toGpx(Track track, String encoding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
            writeGpx(track, writer, encoding);
            writer.close();
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error creando gpx");
        }
        return out;
    }

    public static void writeGpx(Track track, Writer w, String encoding) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" standalone=\"no\" ?>\n");
        w.write("<gpx version=\"1.1\" creator=\"" + Aplicacion.instance.getPackageName() + "\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\""
                + " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
        w.write("<metadata>\n<name>" + escape(track.name) + "</name>\n");
        if (track.description != null && track.description.length() > 0)
            w.write("<desc>" + escape(track.description) + "</desc>\n");
        if (track.getDate() != null)
            w.write("<time>" + dateFormat.format(track.getDate()) + "</time>\n");
        w.write("</metadata>\n");
        for (Waypoint3 wp : track.getWaypoints()) {
            w.write("<wpt lat=\"" + fmt(wp.latitude) + "\" lon=\"" + fmt(wp.longitude) + "\">\n");
            w.write("<ele>" + String.format(Locale.US, "%.2f", wp.elevation) + "</ele>\n");
            if (wp.date != null) w.write("<time>" + dateFormat.format(wp.date) + "</time>\n");
            w.write("<name>" + escape(wp.getName()) + "</name>\n");
            if (wp.getDescription() != null && wp.getDescription().length() > 0)
                w.write("<desc>" + escape(wp.getDescription()) + "</desc>\n");
            w.write("<type>" + escape(Waypoint3.getCache().findById(wp.index).name) + "</type>\n");
            w.write("</wpt>\n");
        }
        w.write("<trk>\n<name>" + escape(track.name) + "</name>\n");
        if (track.description != null && track.description.length() > 0)
            w.write("<desc>" + escape(track.description) + "</desc>\n");
        w.write("<type>" + escape(track.getTypeName()) + "</type>\n");
        for (Track.Segment segment : track.getSegments()) {
            w.write("<trkseg>\n");
            try {
                for (TrackPoint2 p : segment.pointList()) {
                    w.write("<trkpt lat=\"" + fmt(p.latitude) + "\" lon=\"" + fmt(p.longitude) + "\">");
                    w.write("<ele>" + String.format(Locale.US, "%.2f", p.elevation) + "</ele>");
                    if (p.time > 0) w.write("<time>" + dateFormat.format(p.time) + "</time>");
                    if (p instanceof PacketMeta && ((PacketMeta) p).getSensorValues() != null)
                        writeSensorValues(w, ((PacketMeta) p).getSensorValues());
                    w.write("</trkpt>\n");
                }
            } finally {
                segment.unlockRead();
            }
            w.write("</trkseg>\n");
        }
        w.write("</trk>\n</gpx>\n");
    }

    private static void writeSensorValues(Writer w, float[] v) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (v.length > Packet.HEART_RATE && v[Packet.HEART_RATE] > 0)
            sb.append("<gpxtpx:hr>").append((int) v[Packet.HEART_RATE]).append("</gpxtpx:hr>");
        if (v.length > Packet.TEMPERATURE && v[Packet.TEMPERATURE] > -273.16F)
            sb.append("<gpxtpx:atemp>").append(String.format(Locale.US, "%.1f", v[Packet.TEMPERATURE])).append("</gpxtpx:atemp>");
        if (v.length > Packet.CADENCE && v[Packet.CADENCE] > 0)
            sb.append("<gpxtpx:cad>").append((int) v[Packet.CADENCE]).append("</gpxtpx:cad>");
        if (sb.length() > 0)
            w.write("<extensions><gpxtpx:TrackPointExtension>" + sb + "</gpxtpx:TrackPointExtension></extensions>");
    }

    private static String fmt(double d) {
        return String.format(Locale.US, "%.7f", d);
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
