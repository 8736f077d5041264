package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.obdera.oruxmaps.R;

import java.util.Locale;

/**
 * Shares the map centre, and the last GPS position when there is one, as text with geo: links
 * through the system's share chooser.
 */
public class LocationSharer {

    public void share(Activity activity, Location mapLocation, Location gpsLocation) {
        StringBuilder text = new StringBuilder();
        text.append(activity.getString(R.string.share_map_centre)).append(' ').append(geo(mapLocation));
        if (gpsLocation != null) {
            text.append('\n').append(activity.getString(R.string.share_my_position)).append(' ').append(geo(gpsLocation));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    private static String geo(Location location) {
        return String.format(Locale.US, "geo:%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }
}
