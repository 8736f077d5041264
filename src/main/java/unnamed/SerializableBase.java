/*
 * Empty base class that only marks subclasses as Java-serializable.
 */
package unnamed;

import java.io.Serializable;

public class SerializableBase implements Serializable {
}
