/*
 * Abstract contract for a duration unit: support and precision flags, its type and length in
 * milliseconds, and int or long addition to, and difference between, instants, with a comparison
 * order left to subclasses.
 */
package unnamed;

import org.joda.time.DurationFieldType;

public abstract class DurationUnitField implements Comparable<DurationUnitField> {

    public abstract boolean isSupported();

    public abstract boolean isPrecise();

    public abstract DurationFieldType getType();

    public abstract long getUnitMillis();

    public abstract int getDifference(long minuendInstant, long subtrahendInstant);

    public abstract long add(long instant, int value);

    public abstract long getDifferenceAsLong(long minuendInstant, long subtrahendInstant);

    public abstract long addLong(long instant, long value);
}
