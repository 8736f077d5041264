/*
 * Abstract date-time field whose add and difference arithmetic is left to subclasses. It is paired
 * with a duration field that forwards every call back to it, so both views share one
 * implementation and one unit length in milliseconds.
 */
package unnamed;

public abstract class UnitDateTimeField extends DateTimeField2 {
	public final long unitMillis;
	public final DurationField durationField;
	
	public UnitDateTimeField(DateTimeFieldType type, long unitMillis) {
		super(type);
		this.unitMillis = unitMillis;
		// Each instance creates one duration field, typed by the field type's duration type, and
		// getDurationField always returns that same object.
		this.durationField = new UnitDurationField(type.getDurationType());
	}
	
	@Override
	public abstract long add(long epoch, int units);
	@Override
	public abstract long addDuration(long epoch, long duration);
	
	@Override
	public int getDifference(long epoch1, long epoch2) {
		// The int result is the long difference narrowed through FieldUtils.toInt.
		return FieldUtils.toInt(getDifferenceAsLong(epoch1, epoch2));
	}

	@Override
	public abstract long getDifferenceAsLong(long epoch1, long epoch2);

	@Override
	public final DurationField getDurationField() {
		return durationField;
	}
	
	// Duration field that delegates all calculations to the enclosing field
	public final class UnitDurationField extends DurationField2 {
		public UnitDurationField(DurationType type) {
			super(type);
		}
		
		@Override
		public int getDifference(long epoch1, long epoch2) {
			return UnitDateTimeField.this.getDifference(epoch1, epoch2);
		}
		
		@Override
		public long getDifferenceAsLong(long epoch1, long epoch2) {
			return UnitDateTimeField.this.getDifferenceAsLong(epoch1, epoch2);
		}
		
		@Override
		public long add(long epoch, int units) {
			return UnitDateTimeField.this.add(epoch, units);
		}
		
		@Override
		public long addDuration(long epoch, long duration) {
			return UnitDateTimeField.this.addDuration(epoch, duration);
		}
		
		@Override
		public long getUnitMillis() {
			return UnitDateTimeField.this.unitMillis;
		}
		
		@Override
		public boolean isPrecise() {
			// It is reported as imprecise whatever unitMillis holds.
			return false;
		}
	}
}
