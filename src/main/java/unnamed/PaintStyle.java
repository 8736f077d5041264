/*
 * Fill and stroke styles; all() builds a fresh array holding both.
 */
package unnamed;

public enum PaintStyle {
	FILL,
	STROKE;

	public static PaintStyle[] all() {
		return new PaintStyle[]{FILL, STROKE};
	}
}
