/*
 * Turns one T into a C, and may fail with IOException.
 */
package unnamed;

import java.io.IOException;

public interface Converter3<T, C> {
	C convert(T from) throws IOException;
}
