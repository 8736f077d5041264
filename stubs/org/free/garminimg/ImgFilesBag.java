package org.free.garminimg;

import org.free.garminimg.utils.MapConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the Garmin IMG library's set of open IMG files (org.free.garminimg, not served).
 * The library that reads the IMG format is not available, so adding a file fails with an
 * IOException and the app lists no Garmin maps.
 */
public class ImgFilesBag {
    public final ImgContext context;
    public final MapConfig config;
    public final ArrayList<File> files = new ArrayList<>();
    public int minLatitude, maxLatitude, minLongitude, maxLongitude;

    public ImgFilesBag(ImgContext context, MapConfig config) {
        this.context = context;
        this.config = config;
    }

    public void addFile(File file, boolean isBase, Object listener) throws IOException {
        throw new IOException("Garmin IMG files cannot be read: the IMG library is not available");
    }

    public int getMinLatitude() {
        return minLatitude;
    }

    public int getMaxLatitude() {
        return maxLatitude;
    }

    public int getMinLongitude() {
        return minLongitude;
    }

    public int getMaxLongitude() {
        return maxLongitude;
    }

    /** {base resolution, first level} of the files' map levels. */
    public int[] getAproxGMapslevel() {
        return new int[]{24, 0};
    }

    public void clear() {
        files.clear();
    }
}
