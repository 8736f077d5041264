package unnamed;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps a screen in the orientation it has now, so a rotation does not restart it during a long
 * job or while a progress dialog is up; and the map mosaic's helpers: the order in which tiles
 * around the centre are loaded, how far the view reaches from its centre, and a picture of the
 * map view.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    public static void lockOrientation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int requested;
        if (landscape) {
            requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requested = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                    ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(requested);
    }

    /** How many tile rings around the centre tile the mosaic may load. */
    private static final int TILE_RADIUS = 8;

    /**
     * What MapController.computeTileGrid reads as half the screen: half the display's diagonal in
     * pixels, as the map turns and the view may reach that far from its centre.
     */
    public static int getTileCount() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return (int) Math.hypot(metrics.widthPixels, metrics.heightPixels) / 2;
    }

    /**
     * The tile offsets {dx[], dy[]} around the centre tile, nearest first: the centre, then ring by
     * ring, and within a ring by distance.
     */
    public static int[][] getTileOffsets() {
        List<int[]> offsets = new ArrayList<>();
        for (int dy = -TILE_RADIUS; dy <= TILE_RADIUS; dy++) {
            for (int dx = -TILE_RADIUS; dx <= TILE_RADIUS; dx++) {
                offsets.add(new int[]{dx, dy});
            }
        }
        Collections.sort(offsets, (a, b) -> {
            int ring = Math.max(Math.abs(a[0]), Math.abs(a[1])) - Math.max(Math.abs(b[0]), Math.abs(b[1]));
            return ring != 0 ? ring : (a[0] * a[0] + a[1] * a[1]) - (b[0] * b[0] + b[1] * b[1]);
        });
        int[][] table = new int[2][offsets.size()];
        for (int i = 0; i < offsets.size(); i++) {
            table[0][i] = offsets.get(i)[0];
            table[1][i] = offsets.get(i)[1];
        }
        return table;
    }

    /** A PNG picture of what the view shows now, or null if it has no size yet. */
    public static byte[] captureBitmap(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
