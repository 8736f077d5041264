package unnamed;

public class FieldAccessor extends BaseField {
	/**
	 * The field.
	 */
	public final DurationField field;

	/**
	 * Constructs an instance.
	 * 
	 * @param field
	 *            the field being wrapped, not null
	 * @param durationType
	 *            the duration to express the field in
	 * @throws IllegalArgumentException
	 *             if the field is null or unsupported
	 */
	public FieldAccessor(DurationField field, DurationType durationType) {
		// Java requires the super call first, so validation can only follow it.
		super(durationType);
		if (field == null) {
			throw new IllegalArgumentException("The field must not be null");
		}
		if (field.isSupported() == false) {
			throw new IllegalArgumentException("The field must be supported");
		}
		this.field = field;
	}

	@Override
	public long getLongValue() {
		// Returns the length of one unit in milliseconds, not a field value.
		return field.getUnitMillis();
	}

	/**
	 * Gets whether the value is precise.
	 * 
	 * @return true if the value is precise
	 * @see DurationField#isPrecise()
	 */
	@Override
	public boolean hasValue() {
		return field.isPrecise();
	}

	/**
	 * Gets the field being wrapped.
	 * 
	 * @return the duration field
	 */
	public final DurationField getField() {
		return field;
	}

}
