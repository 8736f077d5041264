/*
 * Looks up geoid height by reading one big-endian 16-bit sample from a grid asset and scaling it.
 * The last offset and height are cached, so a repeat query for the same cell skips the file.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.IOException;
import java.io.InputStream;

public class GeoidUndulationModel {
    public double cachedHeight;
    public long cachedIndex = -1;

    public final int readUInt16(InputStream is) throws IOException {
        return (is.read() << 8) + is.read();
    }

    public double getGeoidHeight(double lat, double lng) {
        // byte offset of the 16-bit sample in the grid file
        long index = (((Math.round(lat*2) *1440) - 259616)*-1) + (((Math.round(lng*2) % 720 + 720) % 720) *2);
        if (index == cachedIndex) {
            return cachedHeight;
        }
        cachedIndex = index;
        try {
            InputStream is = Aplicacion.instance.getAssets().open("egm84-30.pgm");
            is.skip(index);
            int i = readUInt16(is);
            is.close();
            cachedHeight = 108.0d - (i * 0.003d);
            return cachedHeight;
        } catch (IOException unused) {
            // Clears the cache key so the next call retries the read; a failure returns 0.
            cachedIndex = -1;
            return 0.0d;
        }
    }
}
