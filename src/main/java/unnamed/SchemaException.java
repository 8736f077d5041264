/*
 * A checked exception that adds no message or fields of its own.
 */
package unnamed;

public class SchemaException extends Exception {
}
