/*
 * Contract for opening a named entry within a folder as a stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface AssetOpener {
   InputStream open(String folder, String name) throws IOException;
}
