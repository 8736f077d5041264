/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package unnamed;

public class CoordinateException extends Exception {}
