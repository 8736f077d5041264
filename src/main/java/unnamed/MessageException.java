/*
 * ProjectionException from proj4j that carries only a message string.
 */
package unnamed;

import org.locationtech.proj4j.ProjectionException;

public class MessageException extends ProjectionException {

    public MessageException(String message) {
        super(message);
    }
}
