/*
 * Records a path as a list of line and arc segments while tracking the start and current points,
 * then replays the segments onto an Android Path under a Matrix. moveTo clears the list, lineTo
 * and addArc append to it, and drawToPath draws each segment in order. Each segment maps the path
 * back through the inverse matrix, adds itself in builder coordinates, then reapplies the matrix.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PathBuilder {
    public final List<PathSegment> segments = new ArrayList<>();
    public float startX;
    public float startY;
    public float currentX;
    public float currentY;

    public abstract static class PathSegment {
        /**
         * Scratch matrix that holds the inverse of the matrix passed to draw.
         */
        public final Matrix matrix = new Matrix();

        public abstract void draw(Matrix matrix, Path path);
    }

    public static class LineSegment extends PathSegment {
        public float x;
        public float y;

        @Override
        public void draw(Matrix matrix, Path path) {
            // Undoes the transform already on the path, so the point is added in builder
            // coordinates before the transform is restored.
            matrix.invert(this.matrix);
            path.transform(this.matrix);
            path.lineTo(this.x, this.y);
            path.transform(matrix);
        }
    }

    public static class ArcSegment extends PathSegment {
        /**
         * One scratch rectangle shared by every arc draw.
         */
        public static final RectF RECT = new RectF();
        public float bottom;
        public float left;
        public float right;
        public float startAngle;
        public float sweepAngle;
        public float top;

        public ArcSegment(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public void draw(Matrix matrix, Path path) {
            matrix.invert(this.matrix);
            path.transform(this.matrix);
            RECT.set(this.left, this.top, this.right, this.bottom);
            // Passing false for forceMoveTo joins the arc to the path's last point with a line.
            path.arcTo(RECT, this.startAngle, this.sweepAngle, false);
            path.transform(matrix);
        }
    }

    public PathBuilder() {
        moveTo(0.0f, 0.0f);
    }

    public void moveTo(float x, float y) {
        // Discards all recorded segments, so each moveTo starts a fresh path; the constructor uses
        // this to begin at the origin.
        this.segments.clear();
        this.currentX = x;
        this.currentY = y;
        this.startY = y;
        this.startX = x;
    }

    public void lineTo(float x, float y) {
        LineSegment segment = new LineSegment();
        segment.x = x;
        segment.y = y;
        this.segments.add(segment);
        this.currentX = x;
        this.currentY = y;
    }

    public void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        ArcSegment segment = new ArcSegment(left, top, right, bottom);
        segment.startAngle = startAngle;
        segment.sweepAngle = sweepAngle;
        this.segments.add(segment);
        // The current point becomes the arc's end on its ellipse; for example, bounds 0,0,10,10
        // with start 0 and sweep 90 give centre (5,5), radius 5 and end point (5,10).
        double angle = Math.toRadians((double) (startAngle + sweepAngle));
        this.currentX = ((left + right) * 0.5f) + (((right - left) / 2.0f) * ((float) Math.cos(angle)));
        this.currentY = ((top + bottom) * 0.5f) + (((bottom - top) / 2.0f) * ((float) Math.sin(angle)));
    }

    public void drawToPath(Matrix matrix, Path path) {
        int size = this.segments.size();
        for (int i = 0; i < size; i += 1) {
            this.segments.get(i).draw(matrix, path);
        }
    }
}
