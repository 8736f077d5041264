/*
 * Declares a named source that gives a Mapsforge theme menu callback, resource provider and
 * openable input stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource2 {

    org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback getMeta();

    org.mapsforge.map.rendertheme.XmlThemeResourceProvider getIndex();

    InputStream openStream() throws IOException;

    String getName();
}
