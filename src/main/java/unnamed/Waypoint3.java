/*
 * Holds one waypoint drawn on the map: its screen and geographic position from ScreenPoint, its
 * name and description, an optional owning track, optional geocache fields and a lazily created
 * list of attachments. Its icon comes from a shared registry keyed by index, and the icon's half
 * sizes feed the tap test in isHit. Saving, updating and deleting all run through TrackDatabase on
 * the application executor, never on the calling thread.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Waypoint3 extends ScreenPoint {

    /**
     * getPoints returns this shared read-only list while no list has been allocated, so callers
     * never get null, but adding to it throws.
     */
    public static final List<Attachment> EMPTY = Collections.unmodifiableList(new ArrayList<>(0));
    public static WptTypeRegistry cache;
    /**
     * Read once when the class loads, so Aplicacion.instance and its settings must exist first;
     * the sizes below are pixels scaled by it, e.g. density 2 gives hitRadius 50.
     */
    public static final float density = Aplicacion.instance.settings.screenDensity;
    public static final float hitRadius = 25 * density;
    public static final float bigSize = 80 * density;
    public static final float smallSize = 6 * density;

    public String name = "";
    public String description = "";
    public long dbId = -1;
    public long trackId = -1;
    public long[] childIds = new long[0];
    public long sortKey = -1;
    public int index;
    public String tag;
    public String path;
    public double altitude, distance, time;
    public String color;
    public int radius = 25;

    public int halfWidth;
    public int halfHeight;
    public int priority;
    public float scale;
    public Type2 type = Type2.NORMAL;
    public Date date;
    public Track track;
    public String note;
    public Bitmap bitmap;
    public String label;
    public int height;
    public ArrayList<Attachment> points;
    /** Geocache data (index 2): code, link, link text, notes and the date it was found. */
    public String cacheCode;
    public String url;
    public String urlName;
    public String notes;
    public Date foundDate;

    public Waypoint3(Track track, int x, int y, double lon, double lat, float altitude, Date time, int index, String name, String description) {
        super(x, y, lon, lat, altitude);
        date = time;
        this.index = index;
        if (name != null) this.name = name;
        if (description != null) this.description = description;
        // trackId is copied only when a track is given; otherwise it keeps its default of -1.
        if (track != null) trackId = track.dbId;
        this.track = track;
    }

    public Waypoint3(Track track, int x, int y, double lon, double lat, float altitude, Date time, int index, String name, String description, String tag) {
        this(track, x, y, lon, lat, altitude, time, index, name, description);
        this.tag = tag;
    }

    /** A geocache waypoint. */
    public Waypoint3(Track track, int x, int y, double lon, double lat, float altitude, Date time, int index, String name, String description,
                     String cacheCode, String urlName, String url, String notes, Date foundDate) {
        this(track, x, y, lon, lat, altitude, time, index, name, description);
        this.cacheCode = cacheCode;
        this.urlName = urlName;
        this.url = url;
        this.notes = notes;
        this.foundDate = foundDate;
    }

    public String getCode() {
        return cacheCode;
    }

    public void setCode(String code) {
        this.cacheCode = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlName() {
        return urlName;
    }

    public void setUrlName(String urlName) {
        this.urlName = urlName;
    }

    public String getNotes() {
        return notes;
    }

    public Date getFoundDate() {
        return foundDate;
    }

    public void setFoundDate(Date date) {
        this.foundDate = date;
    }

    /**
     * Synchronized so that concurrent first callers create a single registry; the public cache
     * field can still be replaced directly.
     */
    public static synchronized WptTypeRegistry getCache() {
        if (cache == null) cache = new WptTypeRegistry();
        return cache;
    }

    /**
     * The list is created on the first add, which keeps waypoints without attachments free of an
     * empty list.
     */
    public void addPoint(Attachment link){
        if(this.points == null) this.points = new ArrayList<>();
        this.points.add(link);
    }

    public void addPoints(List<Attachment> links){
        if(this.points == null) this.points = new ArrayList<>();
        this.points.addAll(links);
    }


    /**
     * The worker thread reads the fields only when it runs, so changes made after this call may or
     * may not be saved.
     */
    public void saveInBackground() {
        Runnable runnable = this::persist;
        Aplicacion.instance.getExecutor().execute(runnable);
    }

    private void persist() {
        TrackDatabase.getInstance().savePoi(this);
    }

    /**
     * The registry is looked up by index, not by dbId.
     */
    public String cacheName() {
        return getCache().findById(index).name;
    }

    public void removeAsync() {
        Runnable runnable = this::delete;
        Aplicacion.instance.getExecutor().execute(runnable);
    }

    private void delete() {
        TrackDatabase.getInstance().deletePoi(dbId);
    }

    private void update() {
        TrackDatabase.getInstance().updatePoi(this);
    }

    public void setDescription(String s) {
        this.description = s == null ? "" : s;
    }

    /**
     * A null bitmap is ignored, keeping the previous icon and sizes; for a 40x31 bitmap, integer
     * division gives halfWidth 20 and halfHeight 15.
     */
    public void setBitmap(Bitmap bmp) {
        if (bmp == null) return;
        bitmap = bmp;
        height = bitmap.getHeight();
        halfHeight = height / 2;
        halfWidth = bitmap.getWidth() / 2;
    }

    public void loadBitmap(boolean small) {
        int i = index;
        // For small icons, indices 1 and below all fall back to registry entry 0.
        if (small && i <= 1) i = 0;
        bitmap = getCache().findById(i).getBitmap();
        height = bitmap.getHeight();
        halfHeight = height / 2;
        halfWidth = bitmap.getWidth() / 2;
    }

    public void setName(String s) {
        this.name = s == null ? "" : s;
    }

    /**
     * Moves the point by halfHeight along the map's rotated vertical axis to reach the icon
     * centre, then tests a square box of half side hitRadius times scale. With scale 1, density 1,
     * no rotation (cos 1, sin 0) and halfHeight 20, a tap counts when it lies within 25 pixels of
     * (screenX, screenY - 20) on both axes.
     */
    public boolean isHit(int pixelX, int pixelY, float scale, float cos, float sin) {
        float zoomedHitRadius = hitRadius * scale;
        float zoomedHalfHeight = halfHeight * scale;
        return Math.abs(screenX - pixelX + sin * zoomedHalfHeight) < zoomedHitRadius
                && Math.abs(screenY - pixelY - cos * zoomedHalfHeight) < zoomedHitRadius;
    }

    public void updateAsync() {
        Runnable runnable = this::update;
        Aplicacion.instance.getExecutor().execute(runnable);
    }

    public void clearPoints() {
        if(this.points != null) this.points.clear();
    }


    public String getDescription() {
        return description;
    }

    /**
     * Returns the live list rather than a copy, so callers' changes affect this waypoint.
     */
    public List<Attachment> getPoints() {
        return this.points == null ? EMPTY : this.points;
    }

    public String getName() {
        return this.name;
    }

    public enum Type2 {
        NORMAL, TRACK, EDITABLE, MAPA, POLYGON;
    }
}
