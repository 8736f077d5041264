/*
 * Forwards each PathSink drawing call unchanged to the one android.graphics.Path held in the
 * public path field.
 */
package unnamed;

import android.graphics.Path;

public class AndroidPath implements PathSink {
    public final Path path = new Path();

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);
    }

    @Override
    public void moveTo(float mx, float my) {
        path.moveTo(mx, my);
    }

    @Override
    public void lineTo(float lx, float ly) {
        path.lineTo(lx, ly);
    }

    @Override
    public void clear() {
        // rewind empties the Path but keeps its internal storage for reuse.
        path.rewind();
    }
}
