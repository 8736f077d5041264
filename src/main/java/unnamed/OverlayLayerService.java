/*
 * Keeps the overlay tracks shown on the map, builds for each one a TrackEntry whose paths and
 * waypoints are grouped by folder, and hands the entries to a TrackOverlayRenderer that draws
 * them. saveState writes the visibility flags of entries and groups, plus the lists of alarm
 * tracks, to a StateStore bundle. restoreState reads that bundle back, reloading tracks from their
 * file path or database id before marking exclusions again. Excluded or geo tracks register a
 * location listener that plays an alarm when the position enters an excluded track or leaves a geo
 * track. The lifecycle methods switch the renderer's painting on and off and save state on pause,
 * start and stop.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Path;
import android.os.Bundle;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mantiene en memoria los tracks y waypoints de las capas de overlay y su estado de visibilidad.
 */
public class OverlayLayerService extends AbstractLogger {
    /**
     * All loaded tracks. addTrack keeps this list free of duplicates, and addExcluded and
     * addGeoTrack only accept tracks found here.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();
    /**
     * One entry per track, in adding order. addTrack and clearAll replace the whole list rather
     * than changing it, so a RenderTask holding the previous list keeps iterating one that does
     * not change under it.
     */
    private ArrayList<TrackEntry> entries = new ArrayList<>();
    /**
     * Tracks that raise the alarm when the position enters them. They are saved by sourcePath for
     * file tracks and by dbId for database tracks.
     */
    private ArrayList<Track> excludedTracks = new ArrayList<>();
    /**
     * Tracks whose area the position must stay inside; leaving any of them raises the alarm. They
     * are saved the same way as excludedTracks.
     */
    private ArrayList<Track> geoTracks = new ArrayList<>();
    private static OverlayLayerService instance;
    /**
     * persistOverlay gates saveState. pendingRefresh is true while excludedTracks or geoTracks has
     * a track, which is also while the location listener is registered. showWaypoints gates the
     * renderer's waypoint pass.
     */
    private boolean persistOverlay, pendingRefresh, showWaypoints;

    /**
     * Time of the last location event the listener handled, so at most one event per six seconds
     * is checked.
     */
    private long lastUpdateTime;
    private final TrackOverlayRenderer renderer;

    /**
     * Lazily creates one shared instance, checking again inside the class lock so two threads
     * arriving together do not both construct it.
     */
    public static OverlayLayerService getInstance() {
        if (instance == null) {
            synchronized (OverlayLayerService.class) {
                if (instance == null) {
                    instance = new OverlayLayerService();
                }
            }
        }
        return instance;
    }

    public OverlayLayerService() {
        super();
        // The renderer keeps a reference back to this service to read its entries and settings.
        renderer = new TrackOverlayRenderer(this);
    }

    @Override
    public void loadPreferences() {
        // Both flags are read from the current profile and default to true when unset.
        SharedPreferences p = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        persistOverlay = p.getBoolean("persiste_ovelay", true);
        showWaypoints = p.getBoolean("__sh_wp", true);
    }

    @Override
    public void onResume() {
        state = LoggerConstants.State.STARTED;
        renderer.setPintate(true);
    }

    @Override
    public void onPause() {
        // Painting stops before saving, and the state moves to PAUSED only after the bundle is
        // written.
        renderer.setPintate(false);
        saveState();
        state = LoggerConstants.State.PAUSED;
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        saveState();
    }

    @Override
    public void restoreState(boolean clean) {
        // With clean set, the stored bundle is discarded and nothing is loaded.
        if (clean) {
            StateStore.remove("ESTADO_OverlayLayerService");
            return;
        }
        Bundle b = StateStore.get("ESTADO_OverlayLayerService", null);
        // In the custom build a missing bundle is replaced by an empty one, so the bundled KMZ
        // files below still load on first start.
        if (b == null && BuildFlags.customBuild) {
            b = new Bundle();
        }
        if (b != null) {
            loadPreferences();
            //tracks from files
            String[] pathList = b.getStringArray("tracks");
            // Flag strings hold ';'-separated '1' or '0' values in entry order: one for the entry,
            // then one per path group and one per waypoint group. File tracks and database tracks
            // each have their own string.
            String states = b.getString("tracksfolders");
            String[] stateArray = states != null ? states.split(";") : null;
            String[] excluStates = b.getString("idsfolders") != null ? b.getString("idsfolders").split(";") : null;

            long[] files = b.getLongArray("ids");
            if (pathList != null && pathList.length > 0) {
                int offset = 0;
                for (String path : pathList) {
                    if (path != null) {
                        // The last three characters of the path are passed as the format, e.g.
                        // 'kmz' for '/maps/area.kmz'.
                        Track d = TrackLoader.load(path, null, path.substring(path.length() - 3), false);
                        if (d != null) {
                            addTrack(d, false, false);
                            // addTrack appends its entry at the end, so the last element is the
                            // one just built.
                            TrackEntry e = entries.get(entries.size() - 1);
                            // offset carries across tracks, so each entry reads the flags that
                            // follow those consumed by the previous one.
                            offset = restoreFlags(e, stateArray, offset);
                        }
                    }
                }
            }
            //tracks from the database
            if (files != null && files.length > 0) {
                int offset = 0;
                for (long fileId : files) {
                    // Negative ids are skipped, because a dbId below 0 marks a file track.
                    if (fileId > -1) {
                        Track d = TrackDatabase.getInstance().loadTrack(fileId, false, true, true, true);
                        if (d != null) {
                            addTrack(d, false, false);
                            TrackEntry e = entries.get(entries.size() - 1);
                            offset = restoreFlags(e, excluStates, offset);
                        }
                    }
                }
            }

            // Exclusions are restored only after all tracks are loaded, because addExcluded
            // ignores tracks missing from the tracks list. Each saved key marks the first track
            // with that sourcePath or dbId.
            String[] excludedTracks = b.getStringArray("tracks_excl");
            long[] excludedIds = b.getLongArray("ids_excl");
            if (excludedTracks != null) {
                for (String exClude : excludedTracks) {
                    for (Track d : tracks) {
                        if (exClude.equals(d.sourcePath)) {
                            addExcluded(d);
                            break;
                        }
                    }
                }
            }
            if (excludedIds != null) {
                for (long excludedId : excludedIds) {
                    for (Track d : tracks) {
                        if (excludedId == d.dbId) {
                            addExcluded(d);
                            break;
                        }
                    }
                }
            }
            // The same two local arrays are reused for the geo tracks, which are restored the same
            // way through addGeoTrack.
            excludedTracks = b.getStringArray("tracks_geo");
            excludedIds = b.getLongArray("ids_geo");
            if (excludedTracks != null) {
                for (String exClude : excludedTracks) {
                    for (Track d : tracks) {
                        if (exClude.equals(d.sourcePath)) {
                            addGeoTrack(d);
                            break;
                        }
                    }
                }
            }
            if (excludedIds != null) {
                for (long excludedId : excludedIds) {
                    for (Track d : tracks) {
                        if (excludedId == d.dbId) {
                            addGeoTrack(d);
                            break;
                        }
                    }
                }
            }
            if (BuildFlags.customBuild) {
                // Each bundled file is loaded only if it exists and is not loaded already, and it
                // then becomes an excluded track.
                loadBundledKmz("MDV_ASPA_250m.kmz");
                loadBundledKmz("MDV_ASPA.kmz");
                loadBundledKmz("MDV_NAMES.kmz");
            }
            // pauseAndSave is posted to the UI thread and finishes the restore from there.
            state = LoggerConstants.State.STARTING;
            app.runOnUiThread(this::pauseAndSave);
        }
    }

    /**
     * Does nothing if the file is missing. The duplicate check compares the absolute path with
     * sourcePath, which holds the path for file-loaded tracks.
     */
    private void loadBundledKmz(String fileName) {
        File kmzFile = new File(app.settings.dirOverlays, fileName);
        if (kmzFile.exists()) {
            String path = kmzFile.getAbsolutePath();
            boolean found = false;
            for (Track t : tracks) {
                if (path.equals(t.sourcePath)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Track d = TrackLoader.load(kmzFile.getAbsolutePath(), null, "kmz", false);
                if (d != null) {
                    addTrack(d, false, false);
                    // Bundled tracks are marked excluded right away, which registers the location
                    // listener if no alarm track had done so yet.
                    addExcluded(d);
                }
            }
        }
    }

    @Override
    public void saveState() {
        // Nothing is stored when persistence is off or no track is loaded, and any older bundle is
        // removed instead. clearAll and a stop with no tracks therefore leave no saved state.
        if (persistOverlay && tracks.size() > 0) {
            Bundle b = new Bundle();
            ArrayList<String> virtualTracks= new ArrayList<>();
            StringBuilder tracksFlags = new StringBuilder();

            StringBuilder idsFlags = new StringBuilder();
            ArrayList<Long> realTracks= new ArrayList<>();
            for (TrackEntry e : entries) {
                Track d = e.track;
                // A dbId below 0 marks a track from a file: it is saved by its sourcePath. Any other
                // track is saved by its id.
                if (d.dbId < 0) {
                    virtualTracks.add(d.sourcePath);
                    // For a visible file track with path groups A (hidden) and B and one waypoint
                    // group, this appends '1;0;1;1;', the order restoreFlags reads back.
                    tracksFlags.append(e.visible ? "1;" : "0;");
                    for (PathGroup g : e.pathGroups) {
                        tracksFlags.append(g.visible ? "1;" : "0;");
                    }
                    for (WaypointGroup g : e.waypointGroups) {
                        tracksFlags.append(g.visible ? "1;" : "0;");
                    }
                } else {
                    realTracks.add(d.dbId);
                    idsFlags.append(e.visible ? "1;" : "0;");
                    for (PathGroup g : e.pathGroups) {
                        idsFlags.append(g.visible ? "1;" : "0;");
                    }
                    for (WaypointGroup g : e.waypointGroups) {
                        idsFlags.append(g.visible ? "1;" : "0;");
                    }
                }
            }
            // The Long list is unboxed into the primitive array that Bundle.putLongArray takes.
            long[] realTracksArray=new long[realTracks.size()];
            for (int i = 0; i < realTracksArray.length; i++) {
                realTracksArray[i]=realTracks.get(i);
            }
            b.putStringArray("tracks", virtualTracks.toArray(new String[virtualTracks.size()]));
            b.putLongArray("ids", realTracksArray);
            b.putString("tracksfolders", tracksFlags.toString());
            b.putString("idsfolders", idsFlags.toString());

            virtualTracks= new ArrayList<>();
            realTracks=new ArrayList<>();
            // Exclusions carry no flags: each track is stored only by its sourcePath or its dbId,
            // split by the same dbId rule.
            for(Track d : excludedTracks) {
                if (d.dbId < 0)
                    virtualTracks.add(d.sourcePath);
                else
                    realTracks.add(d.dbId);
            }
            realTracksArray=new long[realTracks.size()];
            for (int i = 0; i < realTracksArray.length; i++) {
                realTracksArray[i]=realTracks.get(i);
            }
            b.putStringArray("tracks_excl", virtualTracks.toArray(new String[virtualTracks.size()]));
            b.putLongArray("ids_excl", realTracksArray);

            virtualTracks= new ArrayList<>();
            realTracks=new ArrayList<>();
            for(Track d : geoTracks) {
                if (d.dbId < 0)
                    virtualTracks.add(d.sourcePath);
                else
                    realTracks.add(d.dbId);
            }
            realTracksArray=new long[realTracks.size()];
            for (int i = 0; i < realTracksArray.length; i++) {
                realTracksArray[i]=realTracks.get(i);
            }
            b.putStringArray("tracks_geo", virtualTracks.toArray(new String[virtualTracks.size()]));
            b.putLongArray("ids_geo", realTracksArray);
            // All keys share one bundle, stored under the key that restoreState reads.
            StateStore.put(b, "ESTADO_OverlayLayerService");
        } else {
            StateStore.remove("ESTADO_OverlayLayerService");
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void stop() {
        super.stop();
        saveState();
    }

    @Override
    public LoggerConstants.Kind getKind() {
        return LoggerConstants.Kind.OVERLAYLAYERSERVICE;
    }

    @Override
    public MapLayer2 getOverlay() {
        return renderer;
    }

    public ArrayList<TrackEntry> getTrackEntries() {
        return entries;
    }

    public boolean isExcluded(Track d) {
        return excludedTracks.contains(d);
    }

    public boolean isGeoExcluded(Track d) {
        return geoTracks.contains(d);
    }

    public boolean isPendingRefresh() {
        return pendingRefresh;
    }

    /**
     * These static accessors hand the renderer the live lists and flag, not copies.
     */
    public static ArrayList<Track> getTracks(OverlayLayerService service) {
        return service.tracks;
    }

    public static ArrayList<TrackEntry> getEntries(OverlayLayerService service) {
        return service.entries;
    }

    public static boolean isShowWaypoints(OverlayLayerService service) {
        return service.showWaypoints;
    }

    public void clearAll() {
        // A fresh list replaces entries instead of clearing it, so a running RenderTask keeps its
        // own list. stop then saves with no tracks, which removes the stored bundle.
        entries = new ArrayList<>();
        tracks.clear();
        geoTracks.clear();
        excludedTracks.clear();
        pendingRefresh=false;
        app.initNotifier.unregister(LocationEvent.TYPE, locationListener);
        stop();
    }

    private void pauseAndSave() {
        // Runs on the UI thread after restoreState. It registers the service with the app's
        // services, then saves and publishes the PAUSED state.
        app.services.register(this);
        state = LoggerConstants.State.PAUSED;
        saveState();
        publishState();
    }

    public void removeExcluded(Track d) {
        excludedTracks.remove(d);
        // The listener stays registered while either list still holds a track. For example,
        // removing the last excluded track while a geo track remains keeps it running.
        pendingRefresh=geoTracks.size()>0||excludedTracks.size()>0;
        if(!pendingRefresh)
            app.initNotifier.unregister(LocationEvent.TYPE, locationListener);
    }

    public void removeGeoTrack(Track d) {
        geoTracks.remove(d);
        pendingRefresh=geoTracks.size()>0||excludedTracks.size()>0;
        if(!pendingRefresh)
            app.initNotifier.unregister(LocationEvent.TYPE, locationListener);
    }

    /**
     * A handled event first checks excludedTracks and plays one alarm if the position lies in any
     * of them, then checks geoTracks. With no geo tracks, insideAll stays true and nothing more
     * happens.
     */
    private final LocationListener2 locationListener=new LocationListener2() {
        @Override
        public void onEvent(LocationEvent event) {
            long now = System.currentTimeMillis();
            // Events closer than 6000 ms to the last handled one are ignored. With events at 0 s,
            // 4 s and 7 s, only the first and the last are checked.
            if (now - lastUpdateTime > 6 * 1000) {
                lastUpdateTime = now;
                if (pendingRefresh) {
                    double lat = event.location.getLatitude(), lon=event.location.getLongitude();
                    for (Track d : excludedTracks) {
                        if (d.containsPoint(lat, lon)) {
                            final String sound = app.settings.ringtoneGeo;
                            // With no ringtone configured the default alarm plays; otherwise the
                            // configured sound plays.
                            if (sound == null) {
                                AlarmHelper.playAlarm();
                            } else {
                                AlarmHelper.play(sound);
                            }
                            break;
                        }
                    }
                    // alarm as soon as the position is outside any of the geo tracks
                    boolean insideAll = true;
                    for (Track d : geoTracks) {
                        if (!d.containsPoint(lat, lon)) {
                            insideAll = false;
                            break;
                        }
                    }
                    if (insideAll) {
                        return;
                    }
                    // One event can sound two alarms: one for an excluded track and one here for
                    // leaving a geo track.
                    final String sound = app.settings.ringtoneGeo;
                    final int soundNumber = 3;
                    if (sound == null) {
                        AlarmHelper.playAlarm();
                    } else {
                        AlarmHelper.play(sound);
                    }
                }
            }
        }
    };

    public void addExcluded(Track d) {
        // Tracks that are not loaded or already listed are ignored. The listener is registered
        // only on the change from no alarm tracks to one.
        if (tracks.contains(d) && !excludedTracks.contains(d)) {
            excludedTracks.add(d);
            if (!pendingRefresh) {
                app.initNotifier.register(LocationEvent.TYPE, locationListener);
            }
            pendingRefresh = true;
        }
    }

    public void addGeoTrack(Track d) {
        // Follows the same rules as addExcluded and shares pendingRefresh and the listener with
        // it.
        if (tracks.contains(d) && !geoTracks.contains(d)) {
            geoTracks.add(d);
            if (!pendingRefresh) {
                app.initNotifier.register(LocationEvent.TYPE, locationListener);
            }
            pendingRefresh = true;
        }
    }

    public boolean hasWaypoints() {
        for (Track d : tracks) {
            if (d.getWaypoints().size() > 0) return true;
        }
        return false;
    }

    public ArrayList<Waypoint3> searchWaypoints(String terms) {
        Locale locale = Locale.getDefault();
        String pattern;
        boolean and = false;
        // When '&&' is present the query is an AND search and every '||' is turned into '&&';
        // otherwise it is split on '||' as an OR search. For example, 'bar && cafe' needs both
        // words and 'bar||cafe' needs either.
        if (terms.contains("&&")) {
            and = true;
            pattern = "&&";
            terms = terms.toLowerCase(locale).trim().replaceAll("\\|\\|", "&&");
        } else {
            pattern = "\\|\\|";
            terms = terms.toLowerCase(locale).trim();
        }
        String[] ts = terms.split(pattern);
        for (int i = 0; i < ts.length; i++) {
            ts[i] = ts[i].trim();
        }

        ArrayList<Waypoint3> found = new ArrayList<>();
        for (Track d : tracks) {
            for (Waypoint3 w : d.getWaypoints()) {
                boolean matchesAll = true;
                // Each term is matched case-insensitively, in the default locale, against the
                // waypoint's name or its description.
                for (String t : ts) {
                    t = t.trim();
                    if (and) {
                        if (!w.getName().toLowerCase(locale).contains(t) && !w.getDescription().toLowerCase(locale).contains(t)) {
                            matchesAll = false;
                            break;
                        }
                    } else {
                        // In OR mode the waypoint is added on its first matching term and the loop
                        // stops, so it appears only once.
                        if (w.getName().toLowerCase(locale).contains(t) || w.getDescription().toLowerCase(locale).contains(t)) {
                            found.add(w);
                            break;
                        }
                    }
                }
                // In AND mode the waypoint is added only if no term failed.
                if (and && matchesAll) found.add(w);
            }
        }
        return found;
    }

    public void addTrack(Track d, boolean repaint, boolean checkAndFreeMemory) {
        if (!tracks.contains(d)) {
            // When checkAndFreeMemory is set and this is the first track, start runs before the
            // track is added.
            if (checkAndFreeMemory && tracks.size()==0) {
                start();
            }
            tracks.add(d);
            TrackEntry e = new TrackEntry();
            e.track = d;
            ArrayList<TrackEntry> copy = new ArrayList<>(entries);
            copy.add(e);
            this.entries =copy;
            //org the polygons in groups
            PathGroup currentTrackGroup = null;
            WaypointGroup currentWaypointGroup = null;
            for (Track.Segment pl : d.getSegments()) {
                // Empty segments get no OverlayPath and join no group.
                if (pl.size() > 0) {
                    // The segment's innerBoundary, strokeWidth, strokeColor and fillColor fields become connected, stroke
                    // width, stroke color and fill color.
                    OverlayPath p = new OverlayPath(pl, d.dbId, new Path(), pl.innerBoundary, pl.strokeWidth, pl.strokeColor, pl.fillColor);
                    String groupName = pl.folderPath;
                    if (groupName == null || groupName.length() == 0) {
                        // Segments without a folderPath go to the group named '---'.
                        groupName = "---";
                    }
                    // Consecutive segments with the same folderPath reuse the current group
                    // without a search. Segments with the same name that are not adjacent still
                    // join the existing group. Groups keep their order of first appearance, which
                    // is the order their flags are saved in.
                    if (currentTrackGroup == null || !groupName.equals(currentTrackGroup.name)) {
                        currentTrackGroup = null;
                        for (PathGroup g : e.pathGroups) {
                            if (groupName.equals(g.name)) {
                                currentTrackGroup = g;
                                break;
                            }
                        }
                    }
                    // Only a name not seen yet creates a group. For example, folderPaths A, A, B,
                    // A give group A with three paths and group B with one.
                    if (currentTrackGroup == null) {
                        currentTrackGroup = new PathGroup();
                        currentTrackGroup.name = groupName;
                        e.pathGroups.add(currentTrackGroup);
                    }
                    currentTrackGroup.paths.add(p);
                    // segments keeps every path in segment order across all groups. The renderer
                    // draws from this list and relies on that order for connected paths.
                    e.segments.add(p);
                }
            }
            for (Waypoint3 iw : d.getWaypoints()) {
                // Every waypoint of an overlay track must be a PlacedWaypoint, or this cast
                // throws.
                PlacedWaypoint wph = (PlacedWaypoint) iw;
                // Waypoints are grouped by the same rules as segments, using '---' when folderPath
                // is empty.
                final String groupName = wph.folderPath == null || wph.folderPath.length() == 0 ? "---" : wph.folderPath;
                if (currentWaypointGroup == null || !groupName.equals(currentWaypointGroup.name)) {
                    currentWaypointGroup = null;
                    for (WaypointGroup g : e.waypointGroups) {
                        if (groupName.equals(g.name)) {
                            currentWaypointGroup = g;
                            break;
                        }
                    }
                }
                if (currentWaypointGroup == null) {
                    currentWaypointGroup = new WaypointGroup();
                    currentWaypointGroup.name = groupName;
                    e.waypointGroups.add(currentWaypointGroup);
                }
                currentWaypointGroup.waypoints.add(wph);
            }
            if (repaint) {
                // A null source and -1 are passed to onTileLoaded, which rebuilds all screen paths
                // in the background.
                renderer.onTileLoaded(null, -1);
            }
        }
    }


    public boolean hasTracks() {
        return tracks.size() > 0;
    }

    public void addTracks(List<Track> tracks, boolean repaint) {
        // All tracks but the last are added without repainting, and the last gets the caller's
        // flag, so a batch triggers at most one rebuild. For example, three tracks repaint once,
        // after the third.
        int size = tracks.size();
        if (size > 0) {
            size--;
            for (int i = 0; i < size; i++) {
                addTrack(tracks.get(i), false, true);
            }
            addTrack(tracks.get(size), repaint, true);
        }
    }

    public void toggleWaypoints() {
        // The message uses the value before the toggle, so it names the new state. The new value
        // is then stored in the current profile.
        app.showResourceMessage(showWaypoints ? R.string.wpts_hiden : R.string.wpts_shown, Toast.LENGTH_LONG);
        showWaypoints=!showWaypoints;
        SharedPreferences p = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        p.edit().putBoolean("__sh_wp", showWaypoints).apply();
    }

    /**
     * Reads one flag for the entry, then one per path group and per waypoint group, and returns
     * the offset after them. For example, offset 4 with two path groups and one waypoint group
     * returns 8. Flags past the end of the array keep their default true, and a null array leaves
     * everything unchanged.
     */
    private int restoreFlags(TrackEntry e, String[] stateArray, int offset) {
        if (stateArray != null) {
            if (offset < stateArray.length) {
                // '1' means visible; any other value hides the item.
                e.visible = "1".equals(stateArray[offset++]);
            }
            for (PathGroup g : e.pathGroups) {
                if (offset < stateArray.length) {
                    g.visible = "1".equals(stateArray[offset]);
                }
                offset++;
            }
            for (WaypointGroup g : e.waypointGroups) {
                if (offset < stateArray.length) {
                    g.visible = "1".equals(stateArray[offset]);
                }
                offset++;
            }
        }
        return offset;
    }

    /**
     * The paths of one track that share a folder name, with a visibility flag that saveState
     * stores.
     */
    public class PathGroup {
        public final ArrayList<OverlayPath> paths = new ArrayList<>();
        public String name = "---";
        public boolean visible = true;
    }

    /**
     * Render state of one track: all its paths in segment order, plus the same paths and its
     * waypoints split into folder groups.
     */
    public class TrackEntry {
        public Track track;
        final ArrayList<OverlayPath> segments = new ArrayList<>();
        public final ArrayList<WaypointGroup> waypointGroups = new ArrayList<>();
        public final ArrayList<PathGroup> pathGroups = new ArrayList<>();
        public boolean visible = true;
    }

    public class WaypointGroup {
        final ArrayList<PlacedWaypoint> waypoints = new ArrayList<>();
        public String name = "---";
        public boolean visible = true;
    }

    /**
     * Screen form of one segment. path holds pixel coordinates relative to screenOffset, the
     * projected first point, and the renderer rewrites both on each rebuild. connected marks a
     * path that is clipped out of the preceding path when drawn.
     */
    public class OverlayPath {
        final Track.Segment segment;
        Path path;
        final long trackId;
        public final boolean connected;
        final float strokeWidth;
        final int strokeColor;
        final int fillColor;
        int[] screenOffset = {0, 0};
        public boolean visible = true;

        public OverlayPath(Track.Segment segment, long trackId, Path path, boolean connected, float strokeWidth, int strokeColor, int fillColor) {
            this.segment = segment;
            this.trackId = trackId;
            this.path = path;
            this.connected = connected;
            this.strokeWidth = strokeWidth;
            this.strokeColor = strokeColor;
            this.fillColor = fillColor;
        }
    }
}
