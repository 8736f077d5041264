/*
 * A deferred write of a value into a target object, with one subclass for each kind of target.
 * FieldSet writes a named field through a FieldWriter, ObjectSet hands the whole value to a
 * SetterWriter, and MapPut puts it under a key. Each holds its value and a parent writer, and
 * apply performs the write on the context passed in.
 */
package unnamed;

import java.io.IOException;
import java.util.Map;

public abstract class ValueWriter {

    public final Object value;
    /**
     * Stored at construction time, but no apply method reads it.
     */
    public final ValueWriter parent;

    public ValueWriter(ValueWriter parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    // Writes the held value into the given target.
    public abstract void apply(Object context)
            throws IOException, LocatedIOException;

    public static final class FieldSet extends ValueWriter{

        public final FieldWriter f;
        public final String field;

        public FieldSet(ValueWriter parent, Object value, FieldWriter f, String field) {
            super(parent, value);
            this.f = f;
            this.field = field;
        }

        @Override
        public void apply(Object context) throws IOException, LocatedIOException {
            // The field name is passed along, and the FieldWriter decides how to set it on the
            // context.
            f.setValue(context, field, value);
        }
    }


    public static final class ObjectSet extends ValueWriter {

        public final SetterWriter setter;

        public ObjectSet(ValueWriter parent, Object value, SetterWriter setter) {
            super(parent, value);
            this.setter = setter;
        }

        @Override
        public void apply(Object context) throws IOException, LocatedIOException {
            setter.setValue(context, value);
        }
    }

    public static final class MapPut extends ValueWriter{

        public final Object key;

        public MapPut(ValueWriter parent, Object value, Object key) {
            super(parent, value);
            this.key = key;
        }

        /**
         * The context must be a Map, or the cast throws ClassCastException; an existing entry
         * under the key is replaced.
         */
        @Override
        public void apply(Object context) throws IOException, LocatedIOException {
            ((Map) context).put(key, value);
        }
    }

}
