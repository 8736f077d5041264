package unnamed;

/**
 * The kinds of JSON node value. MISSING means absent, which is kept apart from an explicit NULL.
 */
public enum ValueType {
	/**
	 * A JSON array.
	 */
	ARRAY,

	/**
	 * An embedded binary value.
	 */
	BINARY,

	/**
	 * The literal <code>true</code> value.
	 */
	BOOLEAN,

	/**
	 * A property value marked as "missing", meaning that content
	 * is accessed as if it was present, but with "empty" value,
	 * similar to SQL NULL, but indicating lack of presence vs explicit
	 * absence (which would be indicated by {@link #NULL}).
	 */
	MISSING,

	/**
	 * The literal <code>null</code> value.
	 */
	NULL,

	/**
	 * A JSON number value.
	 */
	NUMBER,

	/**
	 * A JSON Object.
	 */
	OBJECT,

	/**
	 * An <b>embedded</b> Java Object.
	 */
	POJO,

	/**
	 * A JSON string value.
	 */
	STRING;

   ValueType() { }
}
