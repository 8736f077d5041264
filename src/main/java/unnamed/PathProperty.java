package unnamed;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.Property;

/**
 * Lets you animate over a path, given a property. The class
 * takes a Property&lt;T, PointF&gt; and the given Path object, calculating the
 * path length and performing the appropriate calculations on the property setter to
 * set the Property to the given path position.
 */
public class PathProperty<T> extends Property<T, Float> {
    public final Property<T, PointF> pointProperty;
    public final float pathLength;
    public float currentFraction;
    public final float[] positionBuffer = new float[2];
    public final PathMeasure pathMeasure;
    public final PointF point = new PointF();

    /**
     * The path length is measured once here and used for every later set call.
     */
    public PathProperty(Property<T, PointF> property, Path path) {
        super(Float.class, property.getName());
        this.pointProperty = property;
        this.pathMeasure = new PathMeasure(path, false);
        this.pathLength = pathMeasure.getLength();
    }

    /**
     * Returns the last fraction set, not a value read from the object.
     */
    @Override
    public Float get(T object) {
        return currentFraction;
    }

    /**
     * value is a fraction of the path length: 0.5 on a 200-long path places the point at distance
     * 100. The same PointF is passed each call and overwritten on the next.
     */
    @Override
    public void set(T object, Float value) {
        currentFraction = value;
        pathMeasure.getPosTan(pathLength * value, positionBuffer, null);
        PointF point = this.point;
        point.x = positionBuffer[0];
        point.y = positionBuffer[1];
        pointProperty.set(object, point);
    }
}
