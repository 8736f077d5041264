/*
 * Exception that passes its single string argument to the superclass as the message.
 */
package unnamed;

@SuppressWarnings("serial")
public class NamedProjectionSpec extends ProjectionException2 {
    /** Constructor
     * @param name - message
     */
    public NamedProjectionSpec (String name) {
        super (name);
    }
}
