/*
 * Opens an external GPS status app. It builds a generic view intent, or a radar intent with the
 * current waypoint's latitude, longitude and name while waypoint navigation or tracking is active
 * and a waypoint exists. It then starts each resolved activity whose class name contains
 * "eclipsim", as an explicit component. If none was started, it shows an install message and opens
 * a market search for the app.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.List;

public class GpsStatusLauncher {

    public static void launchGpsStatus() {
        Intent intent = new Intent("com.eclipsim.gpsstatus.VIEW");
        AppSettings settings= Aplicacion.instance.settings;
        if (settings.wptNavActive || settings.trackingActive) {
            Waypoint3 wpt = RouteTracker.getInstance().getCurrentWpt();
            //enviar waypoint
            if (wpt!=null){
                intent = new Intent("com.google.android.radar.SHOW_RADAR");
                // The coordinates are narrowed to float before being put in the extras.
                intent.putExtra("latitude", (float)wpt.latitude);
                intent.putExtra("longitude",(float) wpt.longitude);
                intent.putExtra("name", wpt.getName());

            }
        }

        PackageManager pm=Aplicacion.instance.getPackageManager();
        ComponentName cn=null;
        boolean installed = false;

        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        try {
            for (ResolveInfo ri : list) {
                ActivityInfo ai = ri.activityInfo;
                if (ai != null && ai.name != null &&
                        ai.name.contains("eclipsim")) {
                    // Clearing the action and setting the component makes the intent target only
                    // this activity.
                    intent.setAction(null);
                    cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
                    intent.setComponent(cn);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Aplicacion.instance.startActivity(intent);
                    installed = true;
                }
            }
        } catch (Exception ignored) {
        }

        if (!installed) {
            Aplicacion.instance.showResourceMessage( R.string.install_gpsstatus, Toast.LENGTH_LONG);
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://search?q=pname:com.eclipsim.gpsstatus2"));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Aplicacion.instance.startActivity(marketIntent);
            } catch (Exception ignored) {
            }
        }
    }
}
