/*
 * Turns a track into an altitude-over-distance chart. Points of all segments are copied into one
 * list in order, and consecutive points add up a running distance for x. Distance and elevation
 * are scaled by the profile's unit factors from the shared Aplicacion settings. The altitudes are
 * optionally smoothed, then passed with the text size to LineRenderer, which a GraphicalView
 * wraps.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.achartengine.GraphicalView;

import java.util.ArrayList;
import java.util.Iterator;

/** Builds the altitude-over-distance chart of a track. */
public final class ChartBuilder {

    private ChartBuilder() {
    }

    /**
     * The chart of the track's points in the profile's units, or null when the track has fewer
     * than two points. mode 0 smooths the altitudes over five points; 1 draws them raw. With
     * tracking, currentIndex and previousIndex mark the followed route's points.
     */
    public static View build(Context context, boolean unused, Track track, int segment, int flags, int mode,
                             boolean unused2, boolean tracking, int currentIndex, int previousIndex, float textScale) {
        if (track == null) {
            return null;
        }
        ArrayList<TrackPoint2> points = new ArrayList<>();
        for (Track.Segment s : track.getSegments()) {
            Iterator<TrackPoint2> it = s.pointIterator();
            try {
                while (it.hasNext()) points.add(it.next());
            } finally {
                // Unlocking in finally keeps the segment from staying locked if copying its points
                // throws.
                s.unlockRead();
            }
        }
        // A chart needs at least two points to span any distance.
        if (points.size() < 2) {
            return null;
        }
        AppSettings settings = Aplicacion.instance.settings;
        double[] x = new double[points.size()];
        double[] y = new double[points.size()];
        double dist = 0;
        for (int i = 0; i < points.size(); i++) {
            TrackPoint2 p = points.get(i);
            if (i > 0) {
                TrackPoint2 q = points.get(i - 1);
                // Distance keeps adding across segment boundaries, so segments join into one
                // continuous x axis.
                dist += GeoMath.distance(q.latitude, q.longitude, p.latitude, p.longitude);
            }
            x[i] = dist * settings.distanceFactor;
            y[i] = p.elevation * settings.altitudeFactor;
        }
        if (mode == 0) {
            double[] smoothed = new double[y.length];
            for (int i = 0; i < y.length; i++) {
                // The window is clipped at the ends: with 10 values, i=0 averages indexes 0..2
                // (three values) and i=5 averages 3..7 (five).
                int from = Math.max(0, i - 2), to = Math.min(y.length - 1, i + 2);
                double sum = 0;
                for (int j = from; j <= to; j++) sum += y[j];
                smoothed[i] = sum / (to - from + 1);
            }
            y = smoothed;
        }
        // For example, density 2 and textScale 1.5 give 12*2*1.5 = 36.
        float textSize = 12 * settings.screenDensity * textScale;
        LineRenderer chart = new LineRenderer(x, y, context.getString(R.string.alt), flags,
                tracking ? currentIndex : -1, tracking ? previousIndex : -1, textSize);
        return new GraphicalView(context, chart);
    }
}
