/*
 * Presents another field's values divided by a fixed divisor, so each value here covers divisor
 * consecutive values of J(). Reads take J().c and floor-divide it. Writes multiply by the divisor,
 * and C keeps the current remainder so that only the group changes. The bounds are fixed once in
 * the constructor.
 */
package unnamed;

public class DividedDateTimeField extends DecoratedDateTimeField {
    public final int divisor;
    public final DurationField durationField;
    public final DurationField rangeDurationField;
    public final int minValue;
    public final int maxValue;

    public DividedDateTimeField(DateTimeField dateTimeField, DateTimeFieldType type, int divisor) {
        this(dateTimeField, dateTimeField.r(), type, divisor);
    }

    public DividedDateTimeField(DateTimeField dateTimeField, DurationField durationField, DateTimeFieldType type, int divisor) {
        super(dateTimeField, type);
        // Zero or negative divisors would break the divisions below, and 1 would only repeat the
        // values of J().
        if (divisor < 2) {
            throw new IllegalArgumentException("The divisor must be at least 2");
        }
        DurationField unit = dateTimeField.l();
        if (unit == null) {
            this.durationField = null;
        } else {
            this.durationField = new ScaledDurationField(unit, type.h(), divisor);
        }
        this.rangeDurationField = durationField;
        this.divisor = divisor;
        // floor division, also for negative bounds
        int min = dateTimeField.p();
        // Example with divisor 2: min -3 gives ((-2) / 2) - 1 = -2, the floor of -1.5, where plain
        // -3 / 2 gives -1.
        int minDivided = min >= 0 ? min / divisor : ((min + 1) / divisor) - 1;
        int max = dateTimeField.o();
        int maxDivided = max >= 0 ? max / divisor : ((max + 1) / divisor) - 1;
        this.minValue = minDivided;
        this.maxValue = maxDivided;
    }

    @Override
    public int c(long instant) {
        int value = J().c(instant);
        // floor division, also for negative values
        return value >= 0 ? value / this.divisor : ((value + 1) / this.divisor) - 1;
    }

    @Override
    public long a(long instant, int value) {
        return J().a(instant, this.divisor * value);
    }

    @Override
    public long b(long instant, long value) {
        return J().b(instant, this.divisor * value);
    }

    @Override
    public long C(long instant, int value) {
        FieldUtils.h(this, value, this.minValue, this.maxValue);
        // Example with divisor 10: if J().c(instant) is 47, C(instant, 3) sets it to 30 + 7 = 37.
        return J().C(instant, ((value * this.divisor) + remainder(J().c(instant))));
    }

    @Override
    public int j(long instant, long other) {
        // Plain integer division truncates toward zero, so a difference of -15 with divisor 10
        // gives -1, not -2.
        return J().j(instant, other) / this.divisor;
    }

    @Override
    public long k(long instant, long other) {
        return J().k(instant, other) / ((long) this.divisor);
    }

    // non-negative remainder of the wrapped value, also for negative values
    public final int remainder(int value) {
        // Example with divisor 2: -3 gives 1 + ((-2) % 2) = 1, which matches -3 = -2 * 2 + 1.
        return value >= 0 ? value % this.divisor : ((this.divisor - 1) + ((value + 1) % this.divisor));
    }

    @Override
    public DurationField l() {
        return this.durationField;
    }

    @Override
    public int o() {
        return this.maxValue;
    }

    @Override
    public int p() {
        return this.minValue;
    }

    @Override
    public DurationField r() {
        if (this.rangeDurationField != null) {
            return this.rangeDurationField;
        }
        return super.r();
    }

    @Override
    public long w(long instant) {
        return C(instant, c(J().w(instant)));
    }

    @Override
    public long y(long instant) {
        DateTimeField field = J();
        // Moves J() to the first value of the current group before applying its y, for example
        // from 47 to 40 with divisor 10.
        return field.y(field.C(instant, c(instant) * this.divisor));
    }
}
