/*
 * Builds up a track as a list of point segments plus text metadata, keeping a running bounding box
 * and telling registered listeners about changes. currentSegment is always the last list in
 * segments: the constructor adds it, and startNewSegment appends a new one only when the current
 * one has points. addPoint and the setters for type, description, name and timestamp call
 * notifyListeners, which also sets dirty; color, link, comment, source and visible change
 * silently. toTrackData turns the points into a Track, reading each point's time through parseTime
 * and the five formatters built in the constructor.
 */
package unnamed;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RecordedTrack {
    public String type;
    public String name;
    public String description;
    public String comment;
    public String link;
    public String source;
    public int color;
    public ArrayList<ArrayList<ItemBuilder>> segments = new ArrayList<ArrayList<ItemBuilder>>();

    /**
     * Both corners start as copies of the first point. minPoint then keeps the largest latitude
     * and the smallest longitude, and maxPoint the smallest latitude and the largest longitude.
     */
    public ItemBuilder minPoint = null;
    public ItemBuilder maxPoint = null;
    public String timestamp;

    /**
     * These formatters are per-track state, and SimpleDateFormat is not synchronized, so one
     * track's parseTime should not run on several threads at once.
     */
    public final SimpleDateFormat isoOffsetFormat;
    public final SimpleDateFormat isoMillisOffsetFormat;
    public final SimpleDateFormat zuluFormat;
    public final SimpleDateFormat zuluMillisFormat;
    public final SimpleDateFormat plainFormat;

    public boolean visible = false;
    public boolean dirty = false;
    public ArrayList<TrackListener> listeners = new ArrayList<TrackListener>();
    public ArrayList<ItemBuilder> currentSegment = new ArrayList<ItemBuilder>();

    public RecordedTrack() {
        this.isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        this.isoMillisOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        this.zuluFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        this.zuluMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        this.plainFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        // Opaque black in ARGB.
        color = 0xff000000;

        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        // the timestamp carries a "Z" suffix, so it is written in UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        timestamp = dateFormat.format(date) + "T" + timeFormat.format(date) + "Z";

        // Only the two patterns with a literal Z are set to UTC; the offset patterns take the zone
        // from the string, and plainFormat uses the default zone.
        zuluFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        zuluMillisFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.segments.add(currentSegment);
    }

    /**
     * The point is stored as given, while the bounds use clones, so later edits to the point do
     * not move minPoint or maxPoint.
     */
    public void addPoint(ItemBuilder point) {
        this.currentSegment.add(point);
        updateBounds(point);
        notifyListeners();
    }

    public void startNewSegment() {
        // An empty current segment is reused, so consecutive calls add at most one segment.
        if (this.currentSegment.size() > 0) {
            ArrayList<ItemBuilder> segment = new ArrayList<ItemBuilder>();
            this.currentSegment = segment;
            this.segments.add(segment);
        }
    }

    public void updateBounds(ItemBuilder point) {
        if (this.minPoint == null) {
            this.minPoint = point.clone();
            this.maxPoint = point.clone();
        }
        if (point.getLatitude() > this.minPoint.getLatitude()) {
            this.minPoint.setLatitude(point.getLatitude());
        }
        if (point.getLongitude() < this.minPoint.getLongitude()) {
            this.minPoint.setLongitude(point.getLongitude());
        }
        if (point.getLatitude() < this.maxPoint.getLatitude()) {
            this.maxPoint.setLatitude(point.getLatitude());
        }
        if (point.getLongitude() > this.maxPoint.getLongitude()) {
            this.maxPoint.setLongitude(point.getLongitude());
        }
    }

    @Override
    public RecordedTrack clone() {
        // The copy starts with its own constructor timestamp, which setTimestamp then overwrites.
        // Every point is cloned into the copy's single current segment, so segment breaks are not
        // carried over. Listeners and visible are not copied, and the copy ends up dirty.
        RecordedTrack newTrack = new RecordedTrack();
        for (ArrayList<ItemBuilder> segment : segments) {
            for (ItemBuilder point : segment) {
                newTrack.addPoint(point.clone());
            }
        }

        newTrack.setColor(getColor());
        newTrack.setType(getType());
        newTrack.setLink(getLink());
        newTrack.setDescription(getDescription());
        newTrack.setComment(getComment());
        newTrack.setName(getName());
        newTrack.setTimestamp(getTimestamp());
        newTrack.setSource(getSource());
        return newTrack;
    }

    /**
     * Tries the patterns in order and returns the first successful parse; only the exception from
     * the last attempt reaches the caller. A trailing Z selects the UTC patterns, and plainFormat
     * is the last fallback in both branches. DateFormat.parse may stop before the end of the text,
     * so plainFormat ignores a trailing zone. A null string throws NullPointerException at
     * endsWith.
     */
    public final Date parseTime(String timeStr) throws Exception {
        Date date;

        if (timeStr.endsWith("Z")) {
            try {
                date = this.zuluFormat.parse(timeStr);
            } catch (Exception ignored) {
                try {
                    date = this.zuluMillisFormat.parse(timeStr);
                } catch (Exception ignored2) {
                    date = this.plainFormat.parse(timeStr);
                }
            }
        } else {
            try {
                date = this.isoOffsetFormat.parse(timeStr);
            } catch (Exception ignored) {
                try {
                    date = this.isoMillisOffsetFormat.parse(timeStr);
                } catch (Exception ignored2) {
                    date = this.plainFormat.parse(timeStr);
                }
            }
        }
        return date;
    }


    public void notifyListeners() {
        // Iterates over a copy, so a listener may add or remove listeners during its callback.
        // dirty is set only after every listener has run.
        ArrayList<TrackListener> listenersCopy = (ArrayList<TrackListener>) this.listeners.clone();
        for (TrackListener listener : listenersCopy) {
            listener.onTrackChanged(this);
        }

        this.dirty = true;
    }

    public void setType(String type) {
        this.type = type;
        notifyListeners();
    }

    public void setDescription(String description) {
        this.description = description;
        notifyListeners();
    }

    public void setName(String name) {
        this.name = name;
        notifyListeners();
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
        notifyListeners();
    }


    /**
     * Builds a new Track whose description joins type and description with a space. For example,
     * type "run" with a null description gives "run ", and both null give "". Each source segment
     * calls ensureOpenSegment before its points are appended.
     */
    public Track toTrackData() {
        Track trackData = new Track();
        if (this.name != null) {
            trackData.name = this.name;
        }
        trackData.description = (this.type == null ? "" : this.type + " ") + (this.description == null ? "" : this.description);
        for (ArrayList<ItemBuilder> segment : getSegments()) {
            trackData.ensureOpenSegment();
            for (ItemBuilder point : segment) {
                // A trackpoint without a position (time and sensor values only) is no place.
                if (!point.hasPosition()) continue;
                long timeStamp = 0;
                try {
                    // A missing or unparsable time prints a stack trace and leaves the time at 0.
                    timeStamp = parseTime(point.getTime()).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                float speed = point.getSpeed();
                int cadence = point.getCadence();


                TrackPoint2 trackPoint;
                // PacketMeta is used only when speed or cadence is positive; slot 0 receives the
                // speed and slot 1 the cadence, each only when positive. Both constructors take
                // longitude before latitude.
                if (speed > 0 || cadence > 0) {
                    PacketMeta newPoint = new PacketMeta(point.getLongitude(), point.getLatitude(), (float) point.getElevation(), timeStamp);
                    if (speed > 0) newPoint.setValue(0, speed);
                    if (cadence > 0) newPoint.setValue(1, cadence);
                    trackPoint = newPoint;
                } else {
                    trackPoint = new TrackPoint2(point.getLongitude(), point.getLatitude(), (float) point.getElevation(), timeStamp);
                }

                trackData.getLastSegment().appendPoint(trackPoint, true);
            }
        }

        new Packet().applyTo(trackData);
        return trackData;
    }

    public int getColor() {
        return color;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public ArrayList<ArrayList<ItemBuilder>> getSegments() {
        return segments;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSource() {
        return source;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
