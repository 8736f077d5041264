/*
 * IllegalStateException subtype that adds no members and keeps the default constructor.
 */
package unnamed;

public class SessionStateException extends IllegalStateException {

}
