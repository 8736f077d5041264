/*
 * Encodes a track into a FIT activity file: a file-id message, then for each non-empty segment one
 * record per point followed by a lap message spanning that segment's first and last time. On
 * success the encoder is closed and the file handed to the media scanner. On any exception the
 * encoder is closed, the partial file deleted and false returned.
 */
package unnamed;

import android.util.Log;

import com.garmin.fit.DateTime;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Manufacturer;
import com.garmin.fit.RecordMesg;
import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.Date;

/**
 * Writes a track as a FIT activity file (Garmin FIT SDK): one record a point with position,
 * elevation, time and the heart rate, cadence and temperature of PacketMeta points; a lap closes
 * each segment, so FitReader gives the segments back.
 */
public class TrackFileWriter {

    /**
     * Converts degrees to FIT semicircles: 90 degrees becomes 2^30 = 1073741824.
     */
    private static final double SEMICIRCLES = Math.pow(2, 31) / 180d;

    /**
     * Writes dir plus finalName, or a name built from the track when finalName is null, and sets
     * the track's file path. False on any failure.
     */
    public static boolean writeTrack(String dir, Track track, String finalName) {
        String filePath = dir + (finalName != null ? finalName : track.buildFileName(".fit"));
        FileEncoder encoder = null;
        try {
            File file = new File(filePath);
            encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);
            // The path is set before anything is written and stays set when writing later fails.
            track.setFilePath(filePath);
            FileIdMesg fileId = new FileIdMesg();
            fileId.setType(com.garmin.fit.File.ACTIVITY);
            fileId.setManufacturer(Manufacturer.DEVELOPMENT);
            fileId.setProduct(0);
            fileId.setSerialNumber(1L);
            // The creation time is the track's date, or the current time for a track without one.
            fileId.setTimeCreated(new DateTime(track.getDate() != null ? track.getDate() : new Date()));
            encoder.write(fileId);
            for (Track.Segment segment : track.getSegments()) {
                // Empty segments are skipped, so no lap is written with zero start and end times.
                if (segment.size() == 0) continue;
                long start = 0, end = 0;
                try {
                    for (TrackPoint2 p : segment.pointList()) {
                        RecordMesg record = new RecordMesg();
                        record.setTimestamp(new DateTime(new Date(p.time)));
                        record.setPositionLat((int) Math.round(p.latitude * SEMICIRCLES));
                        record.setPositionLong((int) Math.round(p.longitude * SEMICIRCLES));
                        record.setAltitude(p.elevation);
                        // Only PacketMeta points carry sensor values; the length checks accept
                        // arrays shorter than the sensor indices.
                        float[] v = p instanceof PacketMeta ? ((PacketMeta) p).getSensorValues() : null;
                        if (v != null) {
                            // Heart rate and cadence are written only when positive, and
                            // temperature only when it fits a signed byte.
                            if (v.length > Packet.HEART_RATE && v[Packet.HEART_RATE] > 0) record.setHeartRate((short) v[Packet.HEART_RATE]);
                            if (v.length > Packet.CADENCE && v[Packet.CADENCE] > 0) record.setCadence((short) v[Packet.CADENCE]);
                            if (v.length > Packet.TEMPERATURE && v[Packet.TEMPERATURE] > -128 && v[Packet.TEMPERATURE] < 128)
                                record.setTemperature((byte) v[Packet.TEMPERATURE]);
                        }
                        encoder.write(record);
                        // start keeps the first point's time and end the last one's.
                        if (start == 0) start = p.time;
                        end = p.time;
                    }
                } finally {
                    // Releases the segment's read lock even when writing a record throws.
                    segment.unlockRead();
                }
                LapMesg lap = new LapMesg();
                lap.setStartTime(new DateTime(new Date(start)));
                lap.setTimestamp(new DateTime(new Date(end)));
                // Elapsed time is in seconds: points at 1000 ms and 61000 ms give 60.
                lap.setTotalElapsedTime((end - start) / 1000f);
                encoder.write(lap);
            }
            encoder.close();
            FileUtils.scanFile(file, Aplicacion.instance);
            return true;
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error creando fit:" + filePath);
            // The file is deleted only when the encoder had been created.
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (Exception ignored) {
                }
                new File(filePath).delete();
            }
            return false;
        }
    }
}
