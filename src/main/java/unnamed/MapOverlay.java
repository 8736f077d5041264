/*
 * Contract for overlays that attach to tap events, report a height and draw onto a canvas.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface MapOverlay {
    void attach(final TapEvent mAttacher);
    int  getHeight();
    void draw(final Canvas canvas, final Paint paint, final int trackH, final int padding, final int earthAxisMeters);
}
