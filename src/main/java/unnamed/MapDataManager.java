/*
 * Serves elevations and relief bitmaps through a lazily created shared instance. Each lookup asks
 * an HgtTileSource first and a HillshadeRenderer second. A point elevation falls back when the
 * primary value is -9999 or less, while array and bitmap lookups fall back when the primary
 * returns null. initSources runs from the constructor and releases the old sources before creating
 * new ones, so calling it again rebuilds both. formatDelta builds a short label of elevation
 * change and slope between two locations from these lookups.
 */
package unnamed;

import android.graphics.Bitmap;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Elevation lookups and relief bitmaps, taken from a primary source
 * with a fallback source.
 */
public class MapDataManager {

    /**
     * The field is volatile so that the double-checked locking below publishes a fully constructed
     * instance to other threads.
     */
    public static volatile MapDataManager instance;

    public HgtTileSource primary = null;
    public HillshadeRenderer fallback = null;


    /** Singleton accessor. */
    public static MapDataManager getInstance() {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MapDataManager.class) {
                if (instance == null) instance = new MapDataManager();
            }
        }
        return instance;
    }

    public MapDataManager() {
        initSources();
    }

    /** Releases both sources. */
    public void release() {
        // Both fields are null on the first call from initSources, which the null checks allow
        // for.
        if (primary != null) primary.release();
        if (fallback != null) fallback.release();
    }

    /** @return the elevation, or the fallback's value if the primary source gives -9999 or less */
    public float elevationAt(double lat, double lng) {
        // A value of -9999 or lower from the primary source means no data. The fallback's
        // first parameter is tested against its tiles' ULYMAP bounds: it takes the latitude.
        float hgt = primary.getElevation(lat, lng);
        if (hgt <= -9999) return fallback.elevationAt(lat, lng);
        return hgt;
    }

    /**
     * Any non-null array from the primary is returned as it is, and the fallback is asked only
     * when the primary returns null.
     */
    public int[] lookupIndices(double[] lats, double[] lngs) {
        int[] result = primary.getElevations(lats, lngs);
        if (result != null) return result;
        return fallback.elevationsAt(lats, lngs);
    }

    public Bitmap tileBitmap(int size, double minLat, double maxLat, double minLon, double maxLon) {
        Bitmap bmp = primary.renderPaletteTile(size, minLat, maxLat, minLon, maxLon);
        if (bmp != null) return bmp;
        return fallback.renderPaletteBitmap(size, minLat, maxLat, minLon, maxLon);
    }

    /**
     * This draws through the primary's renderHillshade and falls back to the renderer's hillshade
     * bitmap.
     */
    public Bitmap overlayBitmap(int size, double minLat, double maxLat, double minLon, double maxLon) {
        Bitmap bmp = primary.renderHillshade(size, minLat, maxLat, minLon, maxLon);
        if (bmp != null) return bmp;
        return fallback.renderHillshadeBitmap(size, minLat, maxLat, minLon, maxLon);
    }

    /**
     * This draws through the primary's slope renderer and falls back to the renderer's slope
     * bitmap, not to a hillshade call.
     */
    public Bitmap hillshadeBitmap(int size, double minLat, double maxLat, double minLon, double maxLon) {
        Bitmap bmp = primary.renderSlope(size, minLat, maxLat, minLon, maxLon);
        if (bmp != null) return bmp;
        return fallback.renderSlopeBitmap(size, minLat, maxLat, minLon, maxLon);
    }

    public void initSources() {
        // The old sources are released before they are replaced so their resources are freed; on
        // the first call there is nothing to release.
        release(); // free previous
        primary = new HgtTileSource();
        fallback = new HillshadeRenderer();
    }

    /** Formats the elevation change and slope between two locations. */
    public String formatDelta(Location iniloc, Location finloc, double distanciaRecorrida) {
        // Both elevations come through the shared instance, not through this object.
        double altIni = MapDataManager.getInstance().elevationAt(iniloc.getLatitude(), iniloc.getLongitude());
        // A start or end elevation of -9999 or lower counts as no data and yields an empty string.
        if(altIni > -9999) {
            double altFin = MapDataManager.getInstance().elevationAt(finloc.getLatitude(), finloc.getLongitude());
            if(altFin > -9999) {
                // Equal elevations also give an empty string, not a zero delta.
                if(altFin!=altIni){
                    double deltaAlt = altFin-altIni;
                    // The delta is scaled by the altitude factor and cut toward zero, so a delta
                    // of 12.7 with a factor of 3.28084 gives 41.
                    int alt = (int) (deltaAlt*Aplicacion.instance.settings.altitudeFactor);
                    double distTotal = 0.0;
                    // A distance of zero or less leaves the slope at 0.0, which also avoids a
                    // division by zero.
                    if(distanciaRecorrida>0) {
                        switch (Aplicacion.instance.settings.slopeMode) {
                            case 0: // degrees
                                // A rise of 10 over 100 gives atan(0.1) = 0.0997 rad, about 5.7
                                // degrees; percent mode gives 10.0, and mode 2 keeps 0.0.
                                distTotal = 180.0 * Math.atan(deltaAlt / distanciaRecorrida) / Math.PI;
                                break;
                            case 2:
                                break;
                            default: // percent
                                distTotal = 100.0 * deltaAlt / distanciaRecorrida;
                        }
                    }
                    // The label starts with a space and has one decimal for the slope, formatted
                    // with the default locale's decimal separator.
                    return String.format(" (\u2206%d%s %.1f%s)", alt, Aplicacion.instance.settings.altitudeUnitLabel,distTotal, Aplicacion.instance.settings.unitsSlope);
                }
            }
        }
        return "";
    }
}
