/*
 * Checked exception that carries only a message string.
 */
package unnamed;

public class MapLoadException extends Exception {
	public MapLoadException(String string) {
		super(string);
	}

}
