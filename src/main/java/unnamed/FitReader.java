/*
 * Decodes a FIT file through the FIT SDK's broadcaster. Record messages with a position append
 * points to the track's last segment, and lap messages open a new segment. After decoding, the
 * track is trimmed and dated, and it gets its sensor packet if any record carried sensor data. The
 * result is null for a read error, a failed decode or a file with no positioned record.
 */
package unnamed;

import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * Reads a FIT activity file (Garmin FIT SDK) into a track: each record with a position becomes a
 * point (heart rate, cadence and temperature into a PacketMeta), each lap ends a segment.
 */
public class FitReader {

    /**
     * FIT stores coordinates in semicircles, where 2^31 equals 180 degrees; for example, 2^30
     * semicircles becomes 90.0.
     */
    private static final double DEGREES = 180d / Math.pow(2, 31);

    /** The track, or null when the file cannot be read or holds no positions. */
    public Track read(String path) {
        // The track is named after the file without its last extension, so ride.fit becomes ride;
        // the first point's time replaces the date below.
        final Track track = new Track(new File(path).getName().replaceFirst("\\.[^.]*$", ""), new Date());
        // A one-element array lets the anonymous listener set a flag that is read after decoding.
        final boolean[] hasSensors = {false};
        Decode decode = new Decode();
        MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
        broadcaster.addListener(new RecordMesgListener() {
            @Override
            public void onMesg(RecordMesg m) {
                if (m.getPositionLat() == null || m.getPositionLong() == null) return;
                double lat = m.getPositionLat() * DEGREES;
                double lon = m.getPositionLong() * DEGREES;
                Float alt = m.getEnhancedAltitude() != null ? m.getEnhancedAltitude() : m.getAltitude();
                long time = m.getTimestamp() != null ? m.getTimestamp().getDate().getTime() : 0L;
                TrackPoint2 p;
                if (m.getHeartRate() != null || m.getCadence() != null || m.getTemperature() != null) {
                    PacketMeta pm = new PacketMeta(lon, lat, alt != null ? alt : 0f, time);
                    if (m.getHeartRate() != null) pm.setValue(Packet.HEART_RATE, m.getHeartRate());
                    if (m.getCadence() != null) pm.setValue(Packet.CADENCE, m.getCadence());
                    if (m.getTemperature() != null) pm.setValue(Packet.TEMPERATURE, m.getTemperature());
                    hasSensors[0] = true;
                    p = pm;
                } else {
                    p = new TrackPoint2(lon, lat, alt != null ? alt : 0f, time);
                }
                track.getLastSegment().appendPoint(p, true);
            }
        });
        broadcaster.addListener(new LapMesgListener() {
            @Override
            public void onMesg(LapMesg m) {
                track.ensureOpenSegment();
            }
        });
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            if (!decode.read(in, broadcaster, broadcaster)) return null;
        } catch (Exception e) {
            return null;
        }
        // A lap at the end leaves an empty open segment, which is removed unless it is the only
        // segment.
        if (track.getSegments().size() > 1 && track.getLastSegment().size() == 0) track.removeLastSegment();
        TrackPoint2 first = track.firstTrackPoint();
        if (first == null) return null;
        if (first.time > 0) track.setDate(new Date(first.time));
        if (hasSensors[0]) new Packet().applyTo(track);
        return track;
    }
}
