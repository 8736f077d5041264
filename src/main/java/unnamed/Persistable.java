package unnamed;

import java.io.Serializable;

/**
 * Marker for objects that can be made persistent.
 */
public interface Persistable extends Serializable {
}
