/*
 * Do-nothing MapOverlay: drawing and tap attachment have no effect, and its height is always zero.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public class EmptyRenderer implements MapOverlay {
    @Override
    public void draw(Canvas canvas, Paint paint, int width, int height, int alpha) {
        // no-op
    }

    @Override
    public void attach(TapEvent tapEvent) {
        // no-op
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
