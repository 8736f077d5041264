/*
 * The polyline is turned into a bitmap in two steps: decode turns it into a list of
 * latitude/longitude pairs, and draw fits those pairs into a fixed 160×100 bitmap. The result is
 * stored in the volatile thumbnail field, and a RenderDoneEvent is then posted. The rendering flag
 * is set under the lock and never cleared, so each instance draws at most once, even if render is
 * called again or from several threads.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

/**
 * The small picture of a route given as an encoded polyline (the format of the activity lists):
 * rendered once on request, on a new thread when asked so; a RenderDoneEvent then tells the list
 * to show it.
 */
public class RouteThumbnail {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 100;

    public final String polyline;
    /**
     * Written by the drawing thread and read elsewhere without the lock; volatile makes the
     * finished bitmap visible to those readers.
     */
    public volatile Bitmap thumbnail;
    private boolean rendering;

    public RouteThumbnail(String polyline) {
        this.polyline = polyline;
    }

    public synchronized void render(boolean async) {
        // A null or empty polyline never renders, so its thumbnail stays null.
        if (rendering || thumbnail != null || polyline == null || polyline.isEmpty()) {
            return;
        }
        rendering = true;
        Runnable draw = () -> {
            thumbnail = draw(decode(polyline));
            Aplicacion.instance.initNotifier.post(new RenderDoneEvent());
        };
        if (async) {
            // With async set, the drawing runs off the lock. Without it, the drawing runs on the
            // caller's thread while the monitor is held.
            new Thread(draw).start();
        } else {
            draw.run();
        }
    }

    /** The points (latitude, longitude) of an encoded polyline (5 decimals). */
    public static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int index = 0, lat = 0, lon = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character minus 63 carries 5 data bits, plus the 0x20 bit meaning more
                    // chunks follow. The loop also stops at the end of the string.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20 && index < encoded.length());
                // The lowest bit is the sign. For example, result 7 gives ~3 = -4, and result 6
                // gives 3.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lon += delta[1];
            // Values are running sums of deltas in units of 1e-5 degrees, so a sum of 4712345
            // becomes 47.12345.
            points.add(new double[]{lat / 1e5, lon / 1e5});
        }
        return points;
    }

    private static Bitmap draw(List<double[]> points) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        // With fewer than two points the bitmap is returned blank; it is still stored, so render
        // is not retried.
        if (points.size() < 2) {
            return bitmap;
        }
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
        for (double[] p : points) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]);
            maxLon = Math.max(maxLon, p[1]);
        }
        // One scale serves both axes, which keeps the route's shape, and the 1e-9 floor avoids
        // dividing by zero on a route that is straight north–south or east–west. For example,
        // spans of 0.02 longitude and 0.01 latitude give min(152/0.02, 92/0.01) = 7600.
        double scale = Math.min((WIDTH - 8) / Math.max(maxLon - minLon, 1e-9), (HEIGHT - 8) / Math.max(maxLat - minLat, 1e-9));
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float x = (float) (4 + (points.get(i)[1] - minLon) * scale);
            // Canvas y grows downward, so latitude is subtracted to put north at the top.
            float y = (float) (HEIGHT - 4 - (points.get(i)[0] - minLat) * scale);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.rgb(252, 76, 2));
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }
}
