/*
 * Abstract base for geometry values, holding the creating factory, an SRID read from it, a lazily
 * cached envelope and free userData. Sorting goes first by the concrete class's position in
 * GEOMETRY_CLASSES, then puts empty before non-empty, then defers to the subclass's
 * compareToSameClass. equals is exact comparison through equalsExactTolerance with zero tolerance,
 * and hashCode comes from the envelope.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public abstract class Geometry implements Cloneable, Comparable, Serializable {
    public int SRID;
    public final GeomFactory factory;
    public BoundingEnvelope envelope;

    public Object userData = null;
    public final static Class[] GEOMETRY_CLASSES = new Class[]{
            PointGeometry.class, MultiPointGeometry.class, LineGeometry.class, RingGeometry.class,
            MultiLineGeometry.class, PolygonGeometry.class, MultiPolygonGeometry.class, GeometryGroup.class
    };

    public static final GeometryCallback DEFAULT_INSTANCE = new GeometryCallback() {};

    public Geometry(GeomFactory factory) {
        this.factory = factory;
        // The SRID is read once here, so later changes on the factory are not seen by existing
        // geometries.
        this.SRID = factory.getSRID();
    }

    public static boolean anyNull(Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) return true;
        }
        return false;
    }

    public static boolean anyEmpty(Geometry[] geometries) {
        for (int i = 0; i < geometries.length; i++) {
            if (geometries[i].isEmpty()) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getEnvelopeInternal().hashCode();
    }

    /**
     * Lexicographic order: the first unequal pair decides; otherwise the longer collection sorts
     * higher. For example, [1,2] against [1,2,3] returns -1. Every element must be Comparable or
     * the cast throws.
     */
    public int compareCollections(Collection a, Collection b) {
        Iterator i = a.iterator();
        Iterator j = b.iterator();
        while (i.hasNext() && j.hasNext()) {
            Comparable aElement = (Comparable) i.next();
            Comparable bElement = (Comparable) j.next();
            int comparison = aElement.compareTo(bElement);
            if (comparison != 0) {
                return comparison;
            }
        }
        if (i.hasNext()) {
            return 1;
        }
        if (j.hasNext()) {
            return -1;
        }
        return 0;
    }

    @Override
    public Object clone() {
        try {
            Geometry clone = (Geometry) super.clone();
            if (envelope != null) {
                // The clone gets its own envelope instance, so clearing or replacing it on one
                // copy does not touch the other.
                clone.envelope = new BoundingEnvelope(envelope);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            Preconditions.unreachable();
            return null;
        }
    }

    @Override
    public int compareTo(Object o) {
        Geometry other = (Geometry) o;
        if (this.getSortIndex() != other.getSortIndex()) {
            // Indices are small array positions, so this subtraction cannot overflow.
            return getSortIndex() - other.getSortIndex();
        }
        if (isEmpty() && other.isEmpty()) {
            return 0;
        }
        if (isEmpty()) {
            return -1;
        }
        if (other.isEmpty()) {
            return 1;
        }
        return compareToSameClass(o);
    }

    public boolean withinTolerance(Coord p0, Coord p1, double tolerance) {
        // Zero tolerance uses equals instead of a distance test.
        if (tolerance == 0.0) {
            return p0.equals(p1);
        }
        return p0.distanceTo(p1) <= tolerance;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Geometry)) {
            return false;
        }
        return equalsExact((Geometry) o);
    }

    public boolean equalsExact(Geometry other) {
        return this == other || equalsExactTolerance(other, 0.0);
    }

    public final int getSortIndex() {
        // The first isInstance match wins, so a subclass of a listed class gets that class's
        // index. A class matching none goes to failWithMessage, and -1 is returned only if that
        // call returns.
        for (int i = 0; i < GEOMETRY_CLASSES.length; i++) {
            if (GEOMETRY_CLASSES[i].isInstance(this)) {
                return i;
            }
        }
        Preconditions.failWithMessage("Class not supported: " + getClass());
        return -1;
    }

    public BoundingEnvelope getEnvelopeInternal() {
        // Computed once and cached; each caller receives a new instance built from the cache.
        if (envelope == null) {
            envelope = computeEnvelopeInternal();
        }
        return new BoundingEnvelope(envelope);
    }

    public String toText() {
        return new GeometryTextWriter().write(this);
    }

    public abstract Coord[] getCoordinates();

    public abstract int getDimension();

    public abstract int compareToSameClass(Object o);

    public abstract BoundingEnvelope computeEnvelopeInternal();

    public GeometryPrecision getPrecisionModel() {
        return factory.getPrecisionModel();
    }

    public abstract boolean equalsExactTolerance(Geometry other, double tolerance);

    /**
     * A single geometry reports itself as its only part, matching getNumGeometries returning 1.
     */
    public Geometry getGeometryN(int n) { return this; }

    public int getNumGeometries() {
        return 1;
    }

    public boolean isEquivalentClass(Geometry other) {
        // Compares by class name, so two different concrete classes are never equivalent.
        return getClass().getName().equals(other.getClass().getName());
    }

    public abstract boolean isEmpty();

    @Override
    public String toString() {
        return this.toText();
    }

    public GeomFactory getFactory() {
        return factory;
    }
}
