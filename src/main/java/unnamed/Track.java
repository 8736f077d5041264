/*
 * Models a track as an ordered list of Segment objects, each holding TrackPoint2 points behind its
 * own read-write lock, plus a list of Waypoint3 objects and totals such as distance, speeds and
 * elevation. Most edits copy the segment or waypoint list, change the copy and then swap the
 * field, and they clear statsValid so derived data is rebuilt on next use. That derived data is
 * built by updateCumulativeDistances, updateBounds and recomputeStats. Storage goes through the
 * TrackDatabase singleton, and the async methods submit work to the application executor and
 * report back through a weakly held Handler. Segment.pointIterator and pointList take the read
 * lock, and every caller must pair them with unlockRead.
 */
package unnamed;

import android.os.Handler;
import android.text.format.DateFormat;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Track {
    /**
     * Stays null until updateBounds first runs; after that it is rebuilt only when updateBounds is
     * called with force.
     */
    public double[] bounds;
    public String sourcePath;
    public String city;
    /**
     * Cleared by every method that changes points, segments or waypoints, and set only at the end
     * of updateCumulativeDistances. When it is true, computeDistancesInto reads distanceCumulative
     * instead of walking the points again.
     */
    public boolean statsValid;
    /**
     * Kept equal to the last element of segments by every method that replaces the segment list;
     * ensureOpenSegment compares it against its own size to decide whether a new segment is
     * needed.
     */
    public Segment lastSegment;
    public String filePath;
    public Packet observer;
    /**
     * setMapSource stores null instead of any mode whose defaultMode is null, so a non-null value
     * here always has a defaultMode.
     */
    public ActivityModes mapSource;
    public int difficulty;
    public String label;
    public String groupId;
    public String userName;
    /**
     * This and the totals below are rewritten by recomputeStats. Speeds are computed there as
     * distance × 1000 divided by a time in milliseconds.
     */
    public double totalDistance;
    public long totalDuration;
    public long pausedTime;
    public long totalAscentTime;
    public long totalDescentTime;
    public double averageSpeed;
    public double movingSpeed;
    public double maxSpeed;
    public double totalElevationGain;
    public double totalElevationLoss;
    /**
     * -1 means not yet stored; saveRecord uses dbId >= 0 to choose an update over a save.
     */
    public long dbId = -1L;
    public long serverId = -1L;
    public long stravaActivityId = -1L;
    public long lastSaveTime = -1L;
    public String name = "";
    public String description = "";
    /**
     * Starts at the opposite extreme, so the first real altitude compared in recomputeStats always
     * replaces it.
     */
    public double maxAltitude = -Double.MAX_VALUE;
    public double minAltitude = Double.MAX_VALUE;
    /**
     * 999 lies outside both the latitude and the longitude range.
     */
    public double startLongitude = 999.0;
    public double startLatitude = 999.0;
    /**
     * One entry per point across all segments: the distance still to cover from that point to the
     * end of the track. It is filled by updateCumulativeDistances and indexed through
     * segmentEndIndexes.
     */
    public double[] distanceCumulative = new double[0];
    /**
     * For each segment, the position of its first point inside distanceCumulative. Example: with
     * segment sizes 2 and 3 it holds {0, 2}.
     */
    public int[] segmentEndIndexes = new int[0];
    /**
     * Usually replaced as a whole list rather than edited in place, so a reader holding the old
     * list keeps a stable view.
     */
    public ArrayList<Waypoint3> waypoints = new ArrayList<>();
    public ArrayList<Segment> segments = new ArrayList<>();
    public Date date;
    /**
     * Key into TrackTypeMap; getTypeName falls back to "Undefined" when the key is missing.
     */
    public int iconType;
    /**
     * Taken from the active profile's coefficient when the track is built.
     */
    public float scale;

    /**
     * Chains to Track(Date) and then Track(String, Date), so the name becomes the formatted
     * current time and one empty segment is opened.
     */
    public Track() {
        this(new Date());
    }

    /**
     * Replaces the whole waypoint list with the rows loaded from the database, then posts
     * MSG_TRACK_WPTS_UPDATED if the Handler is still reachable.
     */
    private void reloadInternal(final WeakReference<Handler> handlerRef) {
        setWaypoints(TrackDatabase.getInstance().loadWaypointsForTrack(Track.this, false));
        Handler handler = handlerRef.get();
        if (handler != null) {
            handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_WPTS_UPDATED);
        }
    }

    /**
     * Saves the track with forceAll set, then reloads it from the database by dbId and writes one
     * file per format named in settings.autoExport. If the save fails, only MSG_TRACK_UPDATED_KO
     * is posted and nothing is exported.
     */
    private void exportInternal(final WeakReference<Handler> handlerRef) {
        // The handler is fetched once here and may already be null; then the export still runs but
        // no message is posted.
        boolean saveSync = saveSync(true);
        Handler handler = handlerRef.get();
        if (saveSync) {
            if (handler != null) {
                handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_OK);
            }
            // Exports work on this freshly loaded copy, not on this instance, so they see exactly
            // what was stored.
            Track loadTrack = TrackDatabase.getInstance().loadTrack(dbId, false, true, true, false);
            if (loadTrack != null) {
                // Each format test is a plain substring check on the autoExport setting, so
                // several formats can be active at once.
                if (Aplicacion.instance.settings.autoExport.contains("FIT")) {
                    String exportDir = Aplicacion.instance.settings.dirRoutes;
                    boolean canWriteDirect = StorageFiles.isWritableDir(new File(exportDir));
                    // When dirRoutes is not writable, the file is first written under
                    // externalStoragePath plus AppPaths.routesDir.
                    boolean writeTrack = TrackFileWriter.writeTrack(!canWriteDirect ? Aplicacion.instance.externalStoragePath + AppPaths.routesDir : exportDir, loadTrack, null);
                    // Reached only when the direct directory was not writable and the write
                    // succeeded; the written file is then moved into dirRoutes.
                    if (!(canWriteDirect || !writeTrack)) {
                        File file = new File(loadTrack.getFilePath());
                        StorageFiles.moveFile(file, new File(Aplicacion.instance.settings.dirRoutes, file.getName()));
                    }
                }
                if (Aplicacion.instance.settings.autoExport.contains("CSV")) {
                    String exportDir = Aplicacion.instance.settings.dirRoutes;
                    boolean canWriteDirect = StorageFiles.isWritableDir(new File(exportDir));
                    if (TrackFileWriter.writeTrack(!canWriteDirect ? Aplicacion.instance.externalStoragePath + AppPaths.routesDir : exportDir, loadTrack, null)) {
                        String filePath = loadTrack.getFilePath();
                        // Replaces the last three characters of the written path with "csv" to get
                        // the target name.
                        String csvPath = filePath.substring(0, filePath.length() - 3) + "csv";
                        // GpsBabelConverter reads the written file and produces the CSV; the
                        // intermediate file is deleted right after.
                        new GpsBabelConverter().convert(new String[]{"-b", filePath, csvPath});
                        StorageFiles.deleteFile(new File(filePath));
                        // As in the branch above, a CSV written to the fallback directory is moved
                        // into dirRoutes.
                        if (!canWriteDirect) {
                            File csvFile = new File(csvPath);
                            StorageFiles.moveFile(csvFile, new File(Aplicacion.instance.settings.dirRoutes, csvFile.getName()));
                        }
                    }
                }
                // TCX, GPX, KMZ and KML are written straight into dirRoutes with no fallback
                // directory.
                if (Aplicacion.instance.settings.autoExport.contains("TCX")) {
                    TcxExporter.exportTcx(Aplicacion.instance.settings.dirRoutes, loadTrack);
                }
                if (Aplicacion.instance.settings.autoExport.contains("GPX")) {
                    GpxExporter.exportGpx(Aplicacion.instance.settings.dirRoutes, loadTrack);
                }
                if (Aplicacion.instance.settings.autoExport.contains("KMZ")) {
                    TrackExportWriter.exportTrackKml(Aplicacion.instance.settings.dirRoutes, loadTrack, true, null, true, false, true);
                }
                if (Aplicacion.instance.settings.autoExport.contains("KML")) {
                    TrackExportWriter.exportTrackKml(Aplicacion.instance.settings.dirRoutes, loadTrack, false, null, false, false, false);
                }
            }
        } else if (handler != null) {
            handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_KO);
        }
    }

    /**
     * Posts MSG_TRACK_DELETED_OK or MSG_TRACK_DELETED_KO according to the boolean returned by
     * TrackDatabase.deleteTrack. withPois is passed through unchanged.
     */
    private void deleteInternal(boolean withPois, final WeakReference<Handler> handlerRef) {
        if (TrackDatabase.getInstance().deleteTrack(Track.this, withPois)) {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_DELETED_OK);
            }
        } else {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_DELETED_KO);
            }
        }
    }

    /**
     * Passes the index of the first segment changed by interpolateAltitude to deleteSegmentsFrom.
     */
    private void interpolateInternal(int firstIndex) {
        TrackDatabase.getInstance().deleteSegmentsFrom(Track.this, firstIndex);
    }

    /**
     * Saves through saveTrackInternal and maps its boolean result onto MSG_TRACK_UPDATED_OK or
     * MSG_TRACK_UPDATED_KO.
     */
    private void updateInternal(boolean forceAll, final WeakReference<Handler> handlerRef) {
        if (TrackDatabase.getInstance().saveTrackInternal(this, forceAll)) {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_OK);
            }
        } else {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(MensajesConstantes.MSG_TRACK_UPDATED_KO);
            }
        }
    }

    /**
     * Runs from saveRecordAsync. The dbId test picks an update for a stored track and a save
     * otherwise.
     */
    private void saveRecord() {
        TrackDatabase trackDatabase = TrackDatabase.getInstance();
        if (dbId >= 0) {
            trackDatabase.updateTrack(this);
        } else {
            trackDatabase.saveTrack(this);
        }
    }

    /**
     * Always inserts as a new record, whatever dbId held before, and keeps the returned id in
     * dbId.
     */
    public long saveNew() {
        long id = TrackDatabase.getInstance().saveTrack(Track.this);
        dbId = id;
        return id;
    }

    /**
     * Builds the cumulative distance of every point measured from the end of the track,
     * plus the offset of each segment inside that array.
     */
    public synchronized void updateCumulativeDistances(boolean force) {
        ArrayList<Segment> arrayList = segments;
        int countPoints = countPoints();
        // A track without points keeps its old arrays and statsValid untouched.
        if (countPoints == 0) {
            return;
        }
        // The arrays are rebuilt only when forced, when stats are stale, or when the point count
        // no longer matches the array length.
        if (statsValid && !force && distanceCumulative.length == countPoints) {
            return;
        }
        int pointsSeen = 0;
        // Stays false while the arrays are being rebuilt, so computeDistancesInto meanwhile walks
        // the points instead of reading partial arrays.
        statsValid = false;
        int size = arrayList.size();
        segmentEndIndexes = new int[size];
        distanceCumulative = new double[countPoints];
        double distance = 0.0;
        // Walks the segments from the last to the first; countPoints counts down and is the slot
        // being written.
        for (int i = size - 1; i >= 0 && countPoints > 0; i--) {
            // An empty segment takes the start offset of the segment that follows it and adds no
            // entries.
            if (arrayList.get(i).size() == 0) {
                segmentEndIndexes[i] = distanceCumulative.length - pointsSeen;
                continue;
            }
            // This slot belongs to the segment's last point.
            countPoints--;
            double[] cumulative = distanceCumulative;
            // The last point of a segment copies the value of the next segment's first point, so
            // the gap between segments adds no distance. The track's final point keeps 0.
            if (countPoints < cumulative.length - 1) {
                cumulative[countPoints] = cumulative[countPoints + 1];
            }
            Segment segment = arrayList.get(i);
            int lastIndex = segment.points.size() - 1;
            // A one-point segment has no inner distances; its single slot keeps the copied value.
            if (lastIndex > 0) {
                try {
                    segment.lock.readLock().lock();
                    TrackPoint2 laterPoint = segment.points.get(lastIndex);
                    // Moving backwards, each point gets the running distance to the end of the
                    // track. Example: a segment A-B-C with A-B = 2 and B-C = 3 stores C = 0, B =
                    // 3, A = 5.
                    int pointIndex = lastIndex - 1;
                    while (pointIndex >= 0 && countPoints > 0) {
                        countPoints--;
                        TrackPoint2 point = segment.points.get(pointIndex);
                        distance += GeoMath.distance(point.latitude, point.longitude, laterPoint.latitude, laterPoint.longitude);
                        distanceCumulative[countPoints] = distance;
                        pointIndex--;
                        laterPoint = point;
                    }
                } finally {
                    segment.lock.readLock().unlock();
                }
            }
            // Example: segment sizes 2 and 3 give 5 slots. The last segment fills slots 4, 3, 2
            // and gets offset 5 − 3 = 2; the first fills 1, 0 and gets offset 0.
            pointsSeen += lastIndex + 1;
            segmentEndIndexes[i] = distanceCumulative.length - pointsSeen;
        }
        // The waypoint distances depend on the cumulative array just built, so they are refreshed
        // before the stats are marked valid.
        updateWaypointDistances(true);
        statsValid = true;
    }

    /**
     * For each waypoint, the altitude field receives its distance along the track from the first
     * track point and the time field receives totalDistance minus that. With sort set, a copy
     * ordered by that distance becomes the new list. Then each waypoint's scale and distance
     * fields are set against the next one in that order.
     */
    public void updateWaypointDistances(boolean sort) {
        ArrayList<Waypoint3> waypointList = waypoints;
        int size = waypointList.size();
        ArrayList<Waypoint3> arrayList = waypointList;
        if (size > 0) {
            // One six-slot buffer is reused for every computeDistancesInto call, and only slot 0
            // is read.
            double[] result = {0, 0, 0, 0, 0, 0};
            TrackPoint2 firstTrackPoint = firstTrackPoint();
            if (firstTrackPoint != null) {
                for (Waypoint3 waypoint3 : waypointList) {
                    double alongTrack = computeDistancesInto(firstTrackPoint.longitude, firstTrackPoint.latitude, waypoint3.longitude, waypoint3.latitude, true, result)[0];
                    waypoint3.altitude = alongTrack;
                    waypoint3.time = totalDistance - alongTrack;
                }
                if (sort) {
                    // Sorting is done on a clone, so the list still held in waypoints is not
                    // reordered while other code may iterate it.
                    arrayList = (ArrayList) waypointList.clone();
                    Collections.sort(arrayList, (lhs, rhs) -> {
                        return (int) (lhs.altitude - rhs.altitude);
                    });
                }
                Iterator<Waypoint3> it = arrayList.iterator();
                Waypoint3 previous = null;
                while (it.hasNext()) {
                    Waypoint3 next = it.next();
                    if (previous != null) {
                        // scale gets the straight-line distance to the next waypoint, and distance
                        // gets the difference of their time values. Example: time values 7 and 4
                        // give distance −3.
                        previous.scale = (float) GeoMath.distance(next.latitude, next.longitude, previous.latitude, previous.longitude);
                        previous.distance = next.time - previous.time;
                    }
                    previous = next;
                }
            } else {
                // Without track points nothing can be measured along the track, so only
                // straight-line gaps between consecutive waypoints are stored, in list order.
                Waypoint3 previous = waypointList.get(0);
                for (int i = 1; i < size; i++) {
                    Waypoint3 current = waypointList.get(i);
                    previous.scale = (float) GeoMath.distance(previous.latitude, previous.longitude, current.latitude, current.longitude);
                    previous = current;
                }
            }
        }
        // The list may have been replaced meanwhile; start again in that case.
        if (waypointList == waypoints) {
            setWaypoints(arrayList);
        } else {
            updateWaypointDistances(sort);
        }
    }

    /**
     * Finds the first waypoint within 1e-6 degrees of the point in both latitude and longitude,
     * and turns its type into TRACK.
     */
    public final boolean markTrackPoint(TrackPoint2 trackPoint2) {
        Iterator<Waypoint3> it = waypoints.iterator();
        while (it.hasNext()) {
            Waypoint3 next = it.next();
            if (Math.abs(next.longitude - trackPoint2.longitude) < 1.0E-6d && Math.abs(next.latitude - trackPoint2.latitude) < 1.0E-6d) {
                next.type = Waypoint3.Type2.TRACK;
                return true;
            }
        }
        return false;
    }

    /**
     * Skips empty segments; returns null only when no segment holds a point.
     */
    public TrackPoint2 firstTrackPoint() {
        ArrayList<Segment> arrayList = segments;
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            TrackPoint2 firstPoint = arrayList.get(i).firstPoint();
            if (firstPoint != null) {
                return firstPoint;
            }
        }
        return null;
    }

    /** Recording may start on this track: it is a new one, not yet stored, or force is set. */
    public boolean canStartRecording(boolean force) {
        return force || dbId < 0;
    }

    /** The first track point when the track has points to write point by point, else null. */
    public TrackPoint2 hasDetailedData() {
        return firstTrackPoint();
    }

    /** The first track point as a GeoPoint, or null without points. */
    public GeoPoint getLocation() {
        return firstTrackPoint();
    }

    /**
     * Returns null when the track has no waypoints.
     */
    public Waypoint3 firstWaypoint() {
        ArrayList<Waypoint3> arrayList = waypoints;
        if (arrayList.size() > 0) {
            return arrayList.get(0);
        }
        return null;
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * iconType is autoboxed for the map lookup; a missing key yields "Undefined".
     */
    public String getTypeName() {
        String str = TrackTypeMap.getValueToName().get(iconType);
        return str == null ? "Undefined" : str;
    }

    public Segment getLastSegment() {
        return lastSegment;
    }

    /**
     * Linear scan of every point, keeping the smallest GeoMath distance; on a tie the earlier
     * point wins. Returns null when there are no points.
     */
    public TrackPoint2 nearestPoint(double lon, double lat) {
        ArrayList<Segment> arrayList = segments;
        int size = arrayList.size();
        TrackPoint2 nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            Segment segment = arrayList.get(i);
            try {
                // pointIterator has taken the read lock, and it is released on both the normal
                // path and the exception path.
                Iterator<TrackPoint2> iterator = segment.pointIterator();
                while (iterator.hasNext()) {
                    TrackPoint2 next = iterator.next();
                    double distance = GeoMath.distance(lat, lon, next.latitude, next.longitude);
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = next;
                    }
                }
                segment.unlockRead();
            } catch (Throwable th) {
                segment.unlockRead();
                throw th;
            }
        }
        return nearest;
    }

    /**
     * Each pass thins every segment against maxPoints divided by the number of segments.
     */
    public void trimToSize(int maxPoints) {
        ArrayList<Segment> arrayList = segments;
        // Repeats until fewer than maxPoints points remain or a pass removes none. Each pass halves every
        // segment holding at least maxPoints divided by the segment count.
        while (countPoints() >= maxPoints) {
            int before = countPoints();
            for (Segment segment : arrayList) {
                // Example: maxPoints = 1000 with two segments gives a limit of 500, so an
                // 800-point segment drops to 401 points and a 300-point segment is left alone.
                compressSegment(segment, maxPoints / arrayList.size());
            }
            if (countPoints() == before) {
                break;
            }
        }
        statsValid = false;
    }

    /**
     * Thins the segment against limit and marks the stats stale.
     */
    public void compressSegment(Segment segment, int limit) {
        segment.thin(limit);
        statsValid = false;
    }

    /**
     * Removal uses equals against the copied list, then lastSegment is reset to the new last
     * element.
     */
    public void removeSegments(List<Segment> list) {
        ArrayList<Segment> arrayList = (ArrayList) segments.clone();
        arrayList.removeAll(list);
        lastSegment = null;
        segments = arrayList;
        if (arrayList.size() > 0) {
            lastSegment = arrayList.get(arrayList.size() - 1);
        } else {
            // When every segment was removed, a fresh empty segment is opened so the track never
            // ends with an empty list.
            ensureOpenSegment();
        }
        statsValid = false;
    }

    /**
     * Does nothing on a track without segments.
     */
    public void removeLastSegment() {
        ArrayList<Segment> arrayList = segments;
        int size = arrayList.size();
        if (size > 0) {
            ArrayList<Segment> remaining = (ArrayList) arrayList.clone();
            remaining.remove(size - 1);
            segments = remaining;
            // Removing the only segment is followed by ensureOpenSegment, which leaves one new
            // empty segment.
            if (size == 1) {
                lastSegment = null;
                ensureOpenSegment();
            } else {
                lastSegment = remaining.get(size - 2);
            }
            statsValid = false;
        }
    }

    /**
     * Submits deleteInternal to the executor with withPois and returns at once; the outcome
     * arrives as a Handler message.
     */
    public void saveAsync(final Handler handler, final boolean withPois) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(handler);
        Runnable runnable = () -> {
            deleteInternal(withPois, handlerRef);
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * Shifts the elevation of every point recorded after the given time linearly,
     * up to the given amount at the current time.
     */
    public void interpolateAltitude(double shift, long sinceTime) {
        TrackPoint2 firstTrackPoint = firstTrackPoint();
        if (firstTrackPoint != null) {
            // This is the time elapsed since sinceTime, and the full shift is reached at the current
            // time. Example: with shift = 10 and 600000 ms elapsed, a point 300000 ms after sinceTime rises by
            // 5.
            long elapsed = System.currentTimeMillis() - sinceTime;
            int segmentIndex = -1;
            int firstChanged = -1;
            for (Segment segment : segments) {
                segmentIndex++;
                TrackPoint2 lastPoint = segment.lastPoint();
                // Segments ending at or before sinceTime are left alone, and firstChanged records the first segment
                // that changes.
                if (!(lastPoint == null || lastPoint.time <= sinceTime)) {
                    try {
                        // firstChanged becomes the index of the first segment whose last point is
                        // later than sinceTime.
                        if (firstChanged == -1) {
                            firstChanged = segmentIndex;
                        }
                        // pointList has taken the read lock, and the finally block below releases
                        // it.
                        for (TrackPoint2 next : segment.pointList()) {
                            if (next.time > sinceTime) {
                                double elevation = (double) next.elevation;
                                double pointOffset = (double) (next.time - sinceTime);
                                double fullSpan = (double) elapsed;
                                next.elevation = (float) (elevation + ((shift * pointOffset) / fullSpan));
                                // The segment's altitude limits are only widened here, never
                                // narrowed.
                                if (((double) next.elevation) > segment.maxAltitude) {
                                    segment.maxAltitude = (double) next.elevation;
                                }
                                if (((double) next.elevation) < segment.minAltitude) {
                                    segment.minAltitude = (double) next.elevation;
                                }
                            }
                        }
                    } finally {
                        segment.unlockRead();
                    }
                }
            }
            // The changed segments from firstChanged on are handed to interpolateAsync.
            if (firstChanged >= 0) {
                interpolateAsync(firstChanged);
            }
        }
    }

    /**
     * Resets every total and then sums the per-segment results of SegmentStats.computeStats, also
     * writing them onto each segment. Slot use: 0 distance, 1 speed, 2 gain, 3 loss, 4 max
     * altitude, 5 min altitude, 6 ascent, 7 descent, 10 max speed and 11 paused time.
     */
    public void recomputeStats(boolean filterElevation, boolean exactElevation) {
        this.totalDistance = 0;
        this.totalDuration = 0;
        this.pausedTime = 0;
        this.totalAscentTime = 0;
        this.totalDescentTime = 0;
        this.maxAltitude = -Double.MAX_VALUE;
        this.minAltitude = Double.MAX_VALUE;
        this.averageSpeed = 0;
        this.movingSpeed = 0;
        this.maxSpeed = 0;
        this.totalElevationGain = 0;
        this.totalElevationLoss = 0;
        for (final Segment segment : segments) {
            double[] computeSegmentStats = SegmentStats.computeStats(segment, filterElevation, exactElevation);
            double segmentDistance = segment.totalDistance = computeSegmentStats[0];
            totalDistance += segmentDistance;
            // Start time and duration are refreshed only for segments with more than one point;
            // other segments keep their earlier values.
            if (segment.size() > 1) {
                try {
                    segment.startTime = segment.firstPoint().time;
                    segment.duration = segment.lastPoint().time - segment.startTime;
                } catch (Exception e) {
                    segment.startTime = System.currentTimeMillis();
                    segment.duration = 0;
                }
            }
            long duration = segment.duration;
            // totalDuration sums whole segment durations with pauses included; pausedTime is
            // subtracted only for movingSpeed.
            long totalTime = this.totalDuration = this.totalDuration + duration;
            // The double results are truncated to long when stored.
            long ascent = segment.ascent = (long) computeSegmentStats[6];
            long descent = segment.descent = (long) computeSegmentStats[7];
            totalAscentTime += ascent;
            totalDescentTime += descent;
            long paused = (long) computeSegmentStats[11];
            segment.pausedTime = paused;
            this.pausedTime += paused;
            double segmentMaxAltitude = computeSegmentStats[4];
            segment.maxAltitude = segmentMaxAltitude;
            double segmentMinAltitude = segment.minAltitude = computeSegmentStats[5];
            if (segmentMaxAltitude > maxAltitude) {
                maxAltitude = segmentMaxAltitude;
            }
            if (segmentMinAltitude < minAltitude) {
                minAltitude = segmentMinAltitude;
            }
            // The speed from slot 1 fills both avgSpeed and movingSpeed.
            double speedValue = computeSegmentStats[1];
            segment.avgSpeed = speedValue;
            segment.movingSpeed = speedValue;
            double segmentMaxSpeed = computeSegmentStats[10];
            segment.maxSpeedValue = segmentMaxSpeed;
            // averageSpeed leaves paused time out when that still leaves a positive span. Example:
            // distance 6000, duration 1,500,000 ms and 300,000 ms paused give 6000 × 1000 /
            // 1,200,000 = 5.
            if (paused != 0 && duration - paused > 0) {
                segment.averageSpeed = (segment.totalDistance * 1000.0d) / (double) (duration - paused);
            } else {
                segment.averageSpeed = speedValue;
            }
            // Recomputed after every segment from the running totals, so after the loop it covers
            // the whole track.
            if (totalTime > 0) {
                averageSpeed = (totalDistance * 1000.0d) / (double) totalTime;
            }
            double elevationGain = segment.elevationGain = computeSegmentStats[2];
            double elevationLoss = segment.elevationLoss = computeSegmentStats[3];
            totalElevationGain += elevationGain;
            totalElevationLoss += elevationLoss;
            if (segmentMaxSpeed > maxSpeed) {
                maxSpeed = segmentMaxSpeed;
            }
        }
        // Example: totalDistance 10000, totalDuration 3,600,000 ms and pausedTime 600,000 ms give
        // movingSpeed 10000 × 1000 / 3,000,000 ≈ 3.33. It is left at 0 when no moving time
        // remains.
        if (totalDuration - pausedTime > 0) {
            movingSpeed = (totalDistance * 1000.0d) / (double) (totalDuration - pausedTime);
        }
    }

    /**
     * Reverses the points of every segment, then the order of the segments and of the waypoints,
     * and swaps the icons of start and end waypoints.
     */
    public void reverseTrack() {
        ArrayList<Segment> arrayList = (ArrayList) segments.clone();
        Iterator<Segment> it = arrayList.iterator();
        while (it.hasNext()) {
            it.next().reverse();
        }
        Collections.reverse(arrayList);
        segments = arrayList;
        ArrayList<Waypoint3> reversedWaypoints = (ArrayList) getWaypoints().clone();
        Collections.reverse(reversedWaypoints);
        Iterator<Waypoint3> waypointIterator = reversedWaypoints.iterator();
        while (waypointIterator.hasNext()) {
            Waypoint3 next = waypointIterator.next();
            // 38 is the icon index addStartEndWaypoints gives the start waypoint and 15 the end
            // one. Swapping them keeps the markers right after reversing, and loadBitmap refreshes
            // the picture.
            if (next.index == 38) {
                next.index = 15;
                next.loadBitmap(true);
            } else if (next.index == 15) {
                next.index = 38;
                next.loadBitmap(true);
            }
        }
        waypoints = reversedWaypoints;
        statsValid = false;
    }

    public void updateBounds(boolean force) {
        if (force || bounds == null) {
            // Layout: [0] min latitude, [1] max latitude, [2] min longitude, [3] max longitude.
            // Rebuilt only when forced or not yet computed.
            this.bounds = new double[]{90.0d, -90.0d, 180.0d, -180.0d};
            // Each segment's read lock is held from pointIterator until the finally block. A track
            // without points keeps the starting values, where each minimum is larger than its
            // maximum.
            for (final Segment segment : segments) {
                try {
                    Iterator<TrackPoint2> iterator = segment.pointIterator();
                    while (iterator.hasNext()) {
                        TrackPoint2 point = iterator.next();
                        if (point.latitude < bounds[0]) {
                            bounds[0] = point.latitude;
                        }
                        if (point.latitude > bounds[1]) {
                            bounds[1] = point.latitude;
                        }
                        if (point.longitude < bounds[2]) {
                            bounds[2] = point.longitude;
                        }
                        if (point.longitude > bounds[3]) {
                            bounds[3] = point.longitude;
                        }
                    }
                } finally {
                    segment.unlockRead();
                }
            }
        }
    }

    /**
     * A mode without defaultMode is stored as null.
     */
    public void setMapSource(ActivityModes mode) {
        if (mode != null && mode.defaultMode == null) {
            mode = null;
        }
        mapSource = mode;
    }

    /**
     * An empty list is ignored. Otherwise the segment list is replaced, stats are recomputed, and
     * statsValid is cleared so cumulative distances are rebuilt later.
     */
    public void setSegments(ArrayList<Segment> arrayList) {
        if (arrayList.size() > 0) {
            segments = arrayList;
            lastSegment = arrayList.get(arrayList.size() - 1);
            recomputeStats(false, false);
            statsValid = false;
        }
    }

    /**
     * Submits reloadInternal to the executor; the reload result is reported through the Handler.
     */
    public void reloadAsync(final Handler handler) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(handler);
        Runnable runnable = () -> {
            reloadInternal(handlerRef);
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * Sum of segment sizes; empty segments add 0.
     */
    public final int countPoints() {
        int countPoints = 0;
        for (Segment segment : segments) {
            countPoints += segment.size();
        }
        return countPoints;
    }

    /**
     * Marks existing waypoints that sit on the first or last track point as TRACK, and adds start
     * and end waypoints for the ends that had no match. Does nothing on a track without points.
     */
    public void addStartEndWaypoints() {
        TrackPoint2 firstTrackPoint = firstTrackPoint();
        if (firstTrackPoint != null) {
            ArrayList<Waypoint3> arrayList = (ArrayList) waypoints.clone();
            // markTrackPoint searches the current list, and the clone shares the same Waypoint3
            // objects, so a mark there is visible in the new list too.
            if (!markTrackPoint(firstTrackPoint)) {
                // The start waypoint uses icon index 38 and carries the track description followed
                // by the HTML report.
                Waypoint3 start = new Waypoint3(this, 0, 0, firstTrackPoint.longitude, firstTrackPoint.latitude, 0.0f, null, 38, name, (description == null ? "" : description) + TrackReportHtml.buildTrackHtml(this, false));
                start.type = Waypoint3.Type2.TRACK;
                arrayList.add(0, start);
            }
            // Cannot be null here, because firstTrackPoint found a point.
            TrackPoint2 lastPoint = lastPoint();
            if (!markTrackPoint(lastPoint)) {
                // The end waypoint uses icon index 15 and goes to the end of the list.
                Waypoint3 end = new Waypoint3(this, 0, 0, lastPoint.longitude, lastPoint.latitude, 0.0f, null, 15, name, (description == null ? "" : description) + TrackReportHtml.buildTrackHtml(this, false));
                end.type = Waypoint3.Type2.TRACK;
                arrayList.add(end);
            }
            waypoints = arrayList;
            statsValid = false;
        }
    }

    /**
     * Orders segments by the time of their first point with repeated adjacent swaps, working on a
     * copy. A segment without points never triggers a swap.
     */
    public void sortSegments() {
        int size = segments.size();
        if (size > 1) {
            ArrayList<Segment> arrayList = (ArrayList) segments.clone();
            boolean sorted = false;
            // Passes repeat until one pass makes no swap; equal times are not swapped, so the loop
            // ends.
            while (!sorted) {
                sorted = true;
                for (int i = 1; i < size; i++) {
                    TrackPoint2 firstPoint = arrayList.get(i - 1).firstPoint();
                    TrackPoint2 nextFirstPoint = arrayList.get(i).firstPoint();
                    if (!(firstPoint == null || nextFirstPoint == null || firstPoint.time <= nextFirstPoint.time)) {
                        // Moves the later segment one step forward. Example: first-point times
                        // [30, 10, 20] become [10, 30, 20] and then [10, 20, 30].
                        arrayList.add(i - 1, arrayList.remove(i));
                        statsValid = false;
                        sorted = false;
                    }
                }
            }
            segments = arrayList;
            lastSegment = arrayList.get(arrayList.size() - 1);
            statsValid = false;
        }
    }

    public void setObserver(Packet packet) {
        observer = packet;
    }

    /**
     * Adds to list, and returns it, every waypoint hit at the given pixel plus the polygon
     * waypoint of every polygon segment that contains (lon, lat).
     */
    public List<Waypoint3> findWaypointsNear(List<Waypoint3> list, double lat, double lon, int pixelX, int pixelY, float scale, float rotation) {
        float sin = 0.0f;
        float cos = 1.0f;
        float inverseScale = 1.0f / scale;
        if (rotation != 0.0f) {
            double degrees = (double) rotation;
            // 0.017453293 is π/180, the conversion from degrees to radians for the rotation.
            double radians = degrees * 0.017453293;
            cos = (float) Math.cos(radians);
            sin = (float) Math.sin(radians);
        }
        // isHit gets the pixel, the inverse of scale and the rotation's cosine and sine; with no
        // rotation these are 1 and 0.
        for (Waypoint3 waypoint3 : waypoints) {
            if (waypoint3.isHit(pixelX, pixelY, inverseScale, cos, sin)) {
                list.add(waypoint3);
            }
        }
        // Segment hits are tested by geographic containment, not by pixel.
        for (Segment segment : segments) {
            segment.addPolygonWaypoint(list, lon, lat);
        }
        return list;
    }

    /**
     * Attaches the file path as an IMAGEN attachment to the last waypoint and saves that waypoint
     * asynchronously. Does nothing without waypoints.
     */
    public void addMediaToLastWaypoint(String path) {
        ArrayList<Waypoint3> arrayList = waypoints;
        int size = arrayList.size();
        if (size > 0) {
            Waypoint3 waypoint3 = arrayList.get(size - 1);
            waypoint3.addPoint(new Attachment(Attachment.ImageType.IMAGEN, path, 0));
            waypoint3.updateAsync();
        }
    }

    /**
     * Mirror of firstTrackPoint: scans segments from the last one back and skips empty ones.
     */
    public TrackPoint2 lastPoint() {
        ArrayList<Segment> arrayList = segments;
        for (int size = arrayList.size() - 1; size >= 0; size--) {
            TrackPoint2 lastPoint = arrayList.get(size).lastPoint();
            if (lastPoint != null) {
                return lastPoint;
            }
        }
        return null;
    }

    /**
     * Links the waypoint to this track and its dbId even when an equal waypoint is already
     * present.
     */
    public void addWaypoint(Waypoint3 waypoint3) {
        waypoint3.trackId = dbId;
        waypoint3.track = this;
        ArrayList<Waypoint3> arrayList = (ArrayList) waypoints.clone();
        // contains relies on Waypoint3.equals, so an equal waypoint is not added twice.
        if (!arrayList.contains(waypoint3)) {
            arrayList.add(waypoint3);
        }
        waypoints = arrayList;
        statsValid = false;
    }

    /**
     * Passes the ids and the placedLinks flag to TrackDatabase.addWaypoints, then marks the stats
     * stale.
     */
    public void assignCategories(long[] toAdd, boolean placedLinks) {
        TrackDatabase.getInstance().addWaypoints(this, toAdd, placedLinks);
        statsValid = false;
    }

    /**
     * Submits updateInternal to the executor and returns at once; the Handler gets an OK or KO
     * message.
     */
    public void updateAsync(final Handler handler, final boolean forceAll) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(handler);
        Runnable runnable = () -> {
            updateInternal(forceAll, handlerRef);
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * With delete, removes the stored track together with its POIs. Otherwise the name is
     * sanitized through NameSanitizer before the track is saved.
     */
    public void setPersisted(boolean delete) {
        TrackDatabase instance = TrackDatabase.getInstance();
        if (delete) {
            instance.deleteTrack(this, true);
            return;
        }
        name = NameSanitizer.sanitize(name);
        instance.saveTrack(this);
    }

    /**
     * Adds the waypoint to the list first, then saves it in the background.
     */
    public void addAndReload(Waypoint3 waypoint3) {
        addWaypoint(waypoint3);
        waypoint3.saveInBackground();
    }

    /**
     * Opens a new segment only when there is none yet or the last one already holds points, so at
     * most one empty segment is kept at the end.
     */
    public Segment ensureOpenSegment() {
        if (lastSegment == null || lastSegment.size() > 0) {
            lastSegment = new Segment();
            // The name comes from the string resource R.string.segment with the segment's 1-based
            // position.
            lastSegment.name = Aplicacion.instance.getString(R.string.segment, new Object[]{Integer.valueOf(segments.size() + 1)});
            ArrayList<Segment> arrayList = (ArrayList) segments.clone();
            arrayList.add(lastSegment);
            segments = arrayList;
            statsValid = false;
        }
        return lastSegment;
    }

    /**
     * Submits interpolateInternal with the given segment index to the executor.
     */
    public final void interpolateAsync(final int firstIndex) {
        Runnable runnable = () -> {
            interpolateInternal(firstIndex);
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * Blocking save through saveTrackInternal; returns its success flag.
     */
    public final boolean saveSync(boolean forceAll) {
        return TrackDatabase.getInstance().saveTrackInternal(this, forceAll);
    }

    /**
     * True as soon as any polygon segment contains the position; segments that are not polygons
     * never match.
     */
    public boolean containsPoint(double lon, double lat) {
        for (Segment segment : segments) {
            if (segment.isInside(lon, lat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Submits saveRecord to the executor.
     */
    public void saveRecordAsync() {
        Runnable runnable = () -> {
            saveRecord();
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * True on the first AUDIO, IMAGEN or VIDEO attachment found on any waypoint.
     */
    public boolean hasMedia() {
        Iterator<Waypoint3> it = waypoints.iterator();
        while (it.hasNext()) {
            for (Attachment attachment : it.next().getPoints()) {
                Attachment.ImageType imageType = attachment.type;
                if (imageType == Attachment.ImageType.AUDIO || imageType == Attachment.ImageType.IMAGEN || imageType == Attachment.ImageType.VIDEO) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts the given waypoint in place of the first waypoint with the same dbId, at the same
     * position. With no match the list is left as it was, yet statsValid is still cleared.
     */
    public void replaceWaypoint(Waypoint3 waypoint3) {
        ArrayList<Waypoint3> arrayList = (ArrayList) waypoints.clone();
        int size = arrayList.size();
        Waypoint3 match = null;
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            }
            Waypoint3 candidate = arrayList.get(i);
            if (candidate.dbId == waypoint3.dbId) {
                match = candidate;
                break;
            }
            i++;
        }
        // After the loop, i still indexes the match, so the new waypoint takes its exact position.
        if (match != null) {
            waypoint3.trackId = dbId;
            waypoint3.track = this;
            arrayList.remove(i);
            arrayList.add(i, waypoint3);
        }
        waypoints = arrayList;
        statsValid = false;
    }

    /**
     * Convenience form of computeDistancesInto with a fresh six-slot array.
     */
    public double[] computeDistances(double lon1, double lat1, double lon2, double lat2, boolean trackOnly) {
        return computeDistancesInto(lon1, lat1, lon2, lat2, trackOnly, new double[]{0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d});
    }

    /**
     * Fills result with: distance along the track between the points nearest to both positions,
     * their elevations, the time between them in seconds and the distance of each position
     * to its nearest track point.
     */
    public double[] computeDistancesInto(double lon1, double lat1, double lon2, double lat2, boolean trackOnly, double[] result) {
        result[0] = 0.0d;
        result[1] = 0.0d;
        result[2] = 0.0d;
        result[3] = 0.0d;
        result[4] = 0.0d;
        result[5] = 0.0d;
        // First pass: one scan over all points finds, for each position separately, the nearest
        // point and where it lies (segment and index).
        ArrayList<Segment> arrayList = segments;
        int size = arrayList.size();
        TrackPoint2 firstPoint = null;
        double secondDistance = Double.MAX_VALUE;
        int firstIndex = 0;
        int secondIndex = 0;
        int secondSegment = 0;
        int firstSegment = 0;
        TrackPoint2 secondPoint = null;
        double firstDistance = Double.MAX_VALUE;
        for (int segmentIndex = 0; segmentIndex < size; segmentIndex++) {
            Segment segment = arrayList.get(segmentIndex);
            try {
                Iterator<TrackPoint2> it = segment.pointIterator();
                int pointIndex = 0;
                while (it.hasNext()) {
                    TrackPoint2 next = it.next();
                    // Once a position has an exact hit at distance 0, it stops searching for that
                    // position.
                    if (firstDistance > 0.0d) {
                        double distance = GeoMath.distance(lat1, lon1, next.latitude, next.longitude);
                        if (distance < firstDistance) {
                            firstPoint = next;
                            firstDistance = distance;
                            firstSegment = segmentIndex;
                            firstIndex = pointIndex;
                        }
                    }
                    if (secondDistance > 0.0d) {
                        double distance2 = GeoMath.distance(lat2, lon2, next.latitude, next.longitude);
                        if (distance2 < secondDistance) {
                            secondPoint = next;
                            secondDistance = distance2;
                            secondSegment = segmentIndex;
                            secondIndex = pointIndex;
                        }
                    }
                    pointIndex++;
                }
            } finally {
                segment.unlockRead();
            }
        }
        // Both are null only on a track without points; then the result holds zeros plus
        // Double.MAX_VALUE in slots 4 and 5.
        if (firstPoint != null && secondPoint != null) {
            if (!trackOnly) {
                // Unless trackOnly is set, the distances from each position to its nearest point
                // are added to the along-track distance.
                result[0] = result[0] + firstDistance + secondDistance;
            }
            TrackPoint2 fromPoint;
            int fromSegment;
            int fromIndex;
            int toSegment;
            int toIndex;
            // Picks whichever nearest point comes first in track order as the start, so result[1]
            // is always the earlier point's elevation.
            if (secondSegment >= firstSegment && (secondSegment != firstSegment || secondIndex >= firstIndex)) {
                result[1] = firstPoint.elevation;
                result[2] = secondPoint.elevation;
                fromPoint = firstPoint;
                fromSegment = firstSegment;
                fromIndex = firstIndex;
                toSegment = secondSegment;
                toIndex = secondIndex;
            } else {
                result[2] = firstPoint.elevation;
                result[1] = secondPoint.elevation;
                fromPoint = secondPoint;
                fromSegment = secondSegment;
                fromIndex = secondIndex;
                toSegment = firstSegment;
                toIndex = firstIndex;
            }
            // Example: point times 61000 and 1000 ms give |−60000| / 1000 = 60 seconds.
            double timeDiff = secondPoint.time - firstPoint.time;
            result[3] = Math.abs(timeDiff / 1000.0d);
            // The fast path needs the arrays from updateCumulativeDistances; statsValid is set
            // only after they are complete.
            if (statsValid) {
                int[] endIndexes = segmentEndIndexes;
                // Example: with offsets {0, 2}, point 1 of segment 1 is slot 3; the difference of
                // the two slots is the distance between them, with segment gaps counted as zero.
                int fromPosition = endIndexes[fromSegment] + fromIndex;
                int toPosition = endIndexes[toSegment] + toIndex;
                double[] cumulative = distanceCumulative;
                result[0] += Math.abs(cumulative[fromPosition] - cumulative[toPosition]);
            } else {
                // Slow path: sums point-to-point distances from the start point to the end point,
                // across segment boundaries.
                for (int segmentIndex = fromSegment; segmentIndex <= toSegment; segmentIndex++) {
                    Segment segment = arrayList.get(segmentIndex);
                    try {
                        ArrayList<TrackPoint2> pl = segment.pointList();
                        // The first step measures the start point against itself and adds 0; later
                        // segments start at index 0, so the hop from one segment's end to the next
                        // one's start is counted here.
                        int index = segmentIndex == fromSegment ? fromIndex : 0;
                        int lastIndex = segmentIndex == toSegment ? toIndex : pl.size() - 1;
                        for (; index <= lastIndex; index++) {
                            TrackPoint2 point = pl.get(index);
                            result[0] = result[0] + GeoMath.distance(fromPoint.latitude, fromPoint.longitude, point.latitude, point.longitude);
                            fromPoint = point;
                        }
                    } finally {
                        segment.unlockRead();
                    }
                }
            }
        }
        // Slots 4 and 5 hold how far each position is from its nearest track point.
        result[4] = firstDistance;
        result[5] = secondDistance;
        return result;
    }

    /**
     * Both indexes must be below the size. Example: [A, B, C] with from 0 and to 2 becomes [B, C,
     * A].
     */
    public boolean moveWaypoint(int from, int to) {
        boolean moved = false;
        ArrayList<Waypoint3> arrayList = (ArrayList) waypoints.clone();
        int size = arrayList.size();
        if (size > from && size > to) {
            Waypoint3 waypoint3 = arrayList.get(from);
            arrayList.remove(from);
            arrayList.add(to, waypoint3);
            waypoints = arrayList;
            statsValid = false;
            moved = true;
        }
        return moved;
    }

    /**
     * Submits exportInternal to the executor; save and export run there, and the Handler gets the
     * save outcome.
     */
    public void exportAsync(final Handler handler) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(handler);
        Runnable runnable = () -> {
            exportInternal(handlerRef);
        };
        Aplicacion.instance.getExecutor().submit(runnable);
    }

    /**
     * The name parameter hides the field and is used only as a suffix; the base comes from the
     * track's name, or from the formatted date when the name is blank.
     */
    public String buildFileName(String name) {
        String baseName = this.name;
        if (baseName == null || baseName.trim().isEmpty())
            baseName = DateFormat.format("yyyy-MM-dd kk:mm", getDate()).toString();

        // When settings.appendDate is set, the date in the second pattern is appended to the base
        // before sanitizing.
        String sugName = Aplicacion.instance.settings.appendDate ? baseName + DateFormat.format("__yyyyMMdd'_'HHmm", getDate()).toString() : baseName;
        // Only the base goes through toSafeFileName; the suffix is appended unchanged.
        return FileUtils.toSafeFileName(sugName) + name;
    }

    public ArrayList<Waypoint3> getWaypoints() {
        return waypoints;
    }

    /** Drops the derived data (cumulative distances, stats): the next use recomputes it. */
    public void reset() {
        statsValid = false;
    }

    public boolean isStatsValid() {
        return statsValid;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public void setWaypoints(ArrayList<Waypoint3> arrayList) {
        waypoints = arrayList;
    }

    public Packet getObserver() {
        return this.observer;
    }

    public Date getDate() {
        return date;
    }

    public ActivityModes getMapSource() {
        return mapSource;
    }

    /**
     * The name defaults to the date formatted with the same pattern buildFileName uses for a blank
     * name.
     */
    public Track(Date date) {
        this(DateFormat.format("yyyy-MM-dd kk:mm", date).toString(), date);
    }

    /**
     * Icon type and scale come from the current settings and profile, and ensureOpenSegment leaves
     * the new track with one empty segment.
     */
    public Track(String name, Date date) {
        this.date = date;
        this.name = name;
        iconType = Aplicacion.instance.settings.defaultIconType;
        scale = Aplicacion.instance.getProfile().getCoef();
        // Ensures that a new track always has a segment ready to receive points.
        ensureOpenSegment();
    }

    /**
     * One continuous run of points. Segment is an inner class, so each segment reaches its Track
     * and clears the track's statsValid after changes to its points.
     */
    public class Segment {
        public boolean hidden;
        public boolean locked;
        public boolean closed;
        public boolean selected;
        public boolean modified;
        public boolean polygon;
        public boolean flagged;
        public Waypoint3 waypoint;
        public String name;
        public String description;
        public double totalDistance;
        public long startTime;
        public long duration;
        public long pausedTime;
        public long ascent;
        public long descent;
        /** Average speed as stored (segavgspeed) and shown; averageSpeed is shown as the moving average. */
        public double avgSpeed;
        public double averageSpeed;
        public double maxSpeedValue;
        public double movingSpeed;
        public double elevationGain;
        public double elevationLoss;
        /**
         * Written by thin with the point count left after thinning.
         */
        public int pointLimit;
        public String label;
        public int level;
        /** Folder path of the segment's placemark in the KML it came from: the overlay group. */
        public String folderPath;
        /** Drawn joined to the segment before it. */
        public boolean innerBoundary;
        /**
         * Guards points. Single reads and writes take the write lock; pointIterator and pointList
         * leave the read lock held until unlockRead.
         */
        public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        /**
         * thin, reverse and replacePoints swap in a new list instead of editing this one.
         */
        public ArrayList<TrackPoint2> points = new ArrayList<>();
        public long lastFindTime = -1L;
        public double maxAltitude = -Double.MAX_VALUE;
        public double minAltitude = Double.MAX_VALUE;
        public float strokeWidth;
        public int strokeColor;
        /** Row id in the segments table; -1 while the segment is not stored. */
        public long dbId = -1L;
        /** Descent time (segtimedown). */
        public long descentTime;
        public boolean visible;
        public boolean elevated;
        /** Fill colour of a locked (filled) segment. */
        public int fillColor;

        /**
         * The stroke width and colour are taken from the settings fields defaultSpeed and
         * defaultZoom.
         */
        public Segment() {
            strokeWidth = Aplicacion.instance.settings.defaultSpeed;
            strokeColor = Aplicacion.instance.settings.defaultZoom;
        }

        /**
         * An index past the end is clamped to the end; a negative index still throws from
         * ArrayList.add.
         */
        public void insertPoint(TrackPoint2 trackPoint2, int index) {
            try {
                lock.writeLock().lock();
                int size = points.size();
                ArrayList<TrackPoint2> arrayList = points;
                if (index > size) {
                    index = size;
                }
                arrayList.add(index, trackPoint2);
            } finally {
                lock.writeLock().unlock();
            }
            // Cleared after the lock is released, and skipped if add threw.
            Track.this.statsValid = false;
        }

        /**
         * Appends under the write lock. A point older than the current last point is dropped when
         * z is false, or retimed to the last point's time when z is true.
         */
        public void appendPoint(TrackPoint2 trackPoint2, boolean z) {
            try {
                lock.writeLock().lock();
                int size = points.size();
                if (size > 0) {
                    long lastTime = points.get(size - 1).time;
                    if (lastTime > trackPoint2.time) {
                        // Out-of-order points are dropped unless they may be moved to the last time.
                        if (!z) {
                            return;
                        }
                        // Example: with a last time of 5000 and a new point at 4000, z = true
                        // stores the point with time 5000.
                        trackPoint2.time = lastTime;
                    }
                }
                points.add(trackPoint2);
            } finally {
                lock.writeLock().unlock();
            }
            Track.this.statsValid = false;
        }

        /**
         * Always false for a segment that is not a polygon; in that case no lock is taken.
         */
        public boolean isInside(double lon, double lat) {
            boolean inside = false;
            if (polygon) {
                try {
                    // Called only to take the read lock; the points field is then read directly.
                    pointList();
                    int size = points.size();
                    // previous starts at the last vertex, so the closing edge from the last point
                    // back to the first is tested too.
                    int previous = size - 1;
                    for (int current = 0; current < size; current++) {
                        TrackPoint2 point = points.get(current);
                        TrackPoint2 previousPoint = points.get(previous);
                        // Even-odd rule with longitude as x: each edge straddling longitude lon
                        // whose latitude at lon lies above lat flips the result. The straddle check
                        // guarantees the two longitudes differ, so the division is never by zero.
                        boolean pointEast = point.longitude > lon;
                        if (pointEast == (previousPoint.longitude > lon)) {
                        } else if (lat < (((((previousPoint.latitude - point.latitude) * (lon - point.longitude)) / (previousPoint.longitude - point.longitude)) + point.latitude))) {
                            inside = !inside;
                        }
                        previous = current;
                    }
                } finally {
                    unlockRead();
                }
            }
            return inside;
        }

        /**
         * Removes by position under the write lock; an index outside the list throws and leaves
         * statsValid unchanged.
         */
        public void removePoint(int index) {
            try {
                lock.writeLock().lock();
                points.remove(index);
            } finally {
                lock.writeLock().unlock();
            }
            Track.this.statsValid = false;
        }

        /**
         * Keeps every second point plus the last one when the segment holds at least limit points.
         */
        public final void thin(int limit) {
            try {
                lock.writeLock().lock();
                ArrayList<TrackPoint2> arrayList = points;
                int size = size();
                // Fewer points than limit: the list is kept as it is, though statsValid is still
                // cleared.
                if (size < limit) {
                } else {
                    ArrayList<TrackPoint2> kept = new ArrayList<>();
                    // Example: 5 points keep indexes 0 and 2 and then the last point at index 4; 6
                    // points keep 0, 2, 4 and then 5.
                    for (int index = 0; index < size - 1; index += 2) {
                        kept.add(arrayList.get(index));
                    }
                    // Keeps the final point so the segment still ends where it did.
                    kept.add(arrayList.get(size - 1));
                    points = kept;
                    // size now reads the thinned list.
                    pointLimit = size();
                }
            } finally {
                lock.writeLock().unlock();
            }
            Track.this.statsValid = false;
        }

        /**
         * Returns null for an empty segment. It uses the write lock, so it waits for every reader.
         */
        public TrackPoint2 firstPoint() {
            try {
                lock.writeLock().lock();
                if (points.size() <= 0) {
                    return null;
                }
                return points.get(0);
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Throws for an index outside the list.
         */
        public TrackPoint2 pointAt(int index) {
            TrackPoint2 trackPoint2;
            try {
                lock.writeLock().lock();
                trackPoint2 = points.get(index);
            } finally {
                lock.writeLock().unlock();
            }
            return trackPoint2;
        }

        /** Takes the read lock; the caller must release it with {@link #unlockRead()}. */
        public Iterator<TrackPoint2> pointIterator() {
            lock.readLock().lock();
            return points.iterator();
        }

        /**
         * Returns null for an empty segment, under the write lock.
         */
        public TrackPoint2 lastPoint() {
            TrackPoint2 trackPoint2 = null;
            try {
                lock.writeLock().lock();
                int size = points.size();
                if (size > 0) {
                    trackPoint2 = points.get(size - 1);
                }
            } finally {
                lock.writeLock().unlock();
            }
            return trackPoint2;
        }

        /** Takes the read lock; the caller must release it with {@link #unlockRead()}. */
        public ArrayList<TrackPoint2> pointList() {
            lock.readLock().lock();
            return points;
        }

        /**
         * Builds a reversed copy and swaps it in, so an iterator already taken on the old list
         * keeps its order.
         */
        public void reverse() {
            try {
                lock.writeLock().lock();
                ArrayList<TrackPoint2> arrayList = (ArrayList<TrackPoint2>) points.clone();
                Collections.reverse(arrayList);
                points = arrayList;
            } finally {
                lock.writeLock().unlock();
            }
            Track.this.statsValid = false;
        }

        /**
         * Only segments with more than three points whose first and last points have exactly equal
         * coordinates become closed polygons; nothing is ever reset to false here.
         */
        public void markClosed() {
            try {
                lock.writeLock().lock();
                int size = points.size();
                if (size > 3) {
                    TrackPoint2 first = points.get(0);
                    TrackPoint2 last = points.get(size - 1);
                    if (first.longitude == last.longitude && first.latitude == last.latitude) {
                        polygon = true;
                        closed = true;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * The given list itself becomes the segment's point list; later changes to it by the
         * caller show up in the segment.
         */
        public void replacePoints(ArrayList<TrackPoint2> arrayList) {
            try {
                lock.writeLock().lock();
                points = arrayList;
            } finally {
                lock.writeLock().unlock();
            }
            Track.this.statsValid = false;
        }

        /**
         * Adds this segment's polygon waypoint to list when the segment contains the position.
         */
        public void addPolygonWaypoint(List<Waypoint3> list, double lon, double lat) {
            if (isInside(lon, lat)) {
                // The polygon waypoint is created once per segment, at the first hit position, and
                // reused after that. lon is longitude and lat latitude.
                if (waypoint == null) {
                    // Icon index 48, with the segment name and description joined by a line break
                    // as the text.
                    waypoint = new Waypoint3(Track.this, 0, 0, lon, lat, 0.0f, new Date(), 48, "", name + "<br />" + (description == null ? "" : description));
                    waypoint.type = Waypoint3.Type2.POLYGON;
                }
                list.add(waypoint);
            }
        }

        /**
         * Counterpart of pointIterator and pointList; calling it without holding the read lock
         * makes ReentrantReadWriteLock throw.
         */
        public void unlockRead() {
            lock.readLock().unlock();
        }

        public int size() {
            return points.size();
        }

        /**
         * Shallow copy: the list is new, but the TrackPoint2 objects are shared with the segment.
         */
        public ArrayList<TrackPoint2> copyPoints() {
            return (ArrayList<TrackPoint2>) points.clone();
        }
    }
}
