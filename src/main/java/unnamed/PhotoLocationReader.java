package unnamed;

import android.location.Location;
import android.media.ExifInterface;

import java.io.IOException;

/** The position a photo was taken at, from its EXIF GPS tags; null when it has none. */
public class PhotoLocationReader {

    public Location readLocation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLon = new float[2];
            if (!exif.getLatLong(latLon)) {
                return null;
            }
            Location location = new Location("photo");
            location.setLatitude(latLon[0]);
            location.setLongitude(latLon[1]);
            double altitude = exif.getAltitude(Double.NaN);
            if (!Double.isNaN(altitude)) {
                location.setAltitude(altitude);
            }
            return location;
        } catch (IOException e) {
            return null;
        }
    }
}
