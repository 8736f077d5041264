/*
 * Wraps an mt0 and forwards get, add, leniency, the minimum and maximum values and both duration
 * fields to it, passing the nt0 type on to DateTimeField2.
 */
package unnamed;

public abstract class DecoratedField extends DateTimeField2 {
    public final mt0 field;

    public DecoratedField(mt0 field, nt0 type) {
        super(type);
        if (field == null) {
            throw new IllegalArgumentException("The field must not be null");
        }
        // Construction fails for a null field or one whose v() returns false, so every forwarded
        // call has a field to use.
        if (!field.v()) {
            throw new IllegalArgumentException("The field must be supported");
        }
        this.field = field;
    }

    public final mt0 getField() {
        return field;
    }

    @Override
    public boolean isLenient() {
        return field.u();
    }

    @Override
    public int get(long millis) {
        return field.c(millis);
    }

    @Override
    public long add(long instant, int value) {
        return field.C(instant, value);
    }

    @Override
    public int getMinimumValue() {
        return field.o();
    }

    @Override
    public int getMaximumValue() {
        return field.p();
    }

    @Override
    public k01 getDurationField() {
        return field.l();
    }

    @Override
    public k01 getRangeDurationField() {
        return field.r();
    }
}
