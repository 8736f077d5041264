/*
 * Starts at most one integration or upload activity for a track. It picks the first entry in the
 * caller's integrations array whose trimmed name matches a known service. Every entry it examines,
 * including the one launched, is overwritten with an empty string in the caller's array. Calling
 * again with the same array therefore resumes at the next untried entry. For example, with ["Foo",
 * "Strava", "GPSies"], Foo and Strava are blanked, Strava is launched, and GPSies is left for the
 * next call. The result comes back to the activity through the given request code.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.obdera.oruxmaps.actividades.ActivityRutaCreation;
import com.obdera.oruxmaps.actividades.integracion.ActivityEveryTrail;
import com.obdera.oruxmaps.actividades.integracion.ActivityGpsies;
import com.obdera.oruxmaps.actividades.integracion.ActivityIkimap;
import com.obdera.oruxmaps.actividades.integracion.ActivityMapMyTracks;
import com.obdera.oruxmaps.actividades.integracion.ActivityOpenxplora;
import com.obdera.oruxmaps.actividades.integracion.ActivityOsm2;
import com.obdera.oruxmaps.actividades.integracion.ActivityStrava;
import com.obdera.oruxmaps.actividades.integracion.ActivityTrainingstagebuch;
import com.obdera.oruxmaps.actividades.integracion.ActivityWikiRutas;

public class IntegrationLauncher {

    public void launch(Activity activity, Track track, String[] integrations, int request) {
        if (track == null || integrations == null) return;

        for (int i = 0; i < integrations.length; i++) {
            String integration = integrations[i];
            // each entry is cleared once it has been tried
            integrations[i] = "";
            Intent intent = null;
            // Trimming lets " Strava " match, but matching stays case-sensitive.
            integration = integration.trim();
            // A name with no matching case leaves intent null, so the loop moves on to the next
            // entry.
            switch (integration) {
                case "OruxMaps":
                    intent = new Intent(activity, ActivityRutaCreation.class);
                    intent.putExtra("upload", true);
                    intent.putExtra("noUI", true);
                    break;
                case "Strava":
                    intent = new Intent(activity, ActivityStrava.class);
                    intent.putExtra("title", track.name);
                    intent.putExtra("descr", track.description);
                    break;
                case "WikiRutas":
                    intent = new Intent(activity, ActivityWikiRutas.class);
                    break;
                case "ikiMap":
                    intent = new Intent(activity, ActivityIkimap.class);
                    break;
                case "Everytrail":
                    intent = new Intent(activity, ActivityEveryTrail.class);
                    break;
                case "MapMyTracks":
                    intent = new Intent(activity, ActivityMapMyTracks.class);
                    break;
                case "Trainingstagebuch":
                    intent = new Intent(activity, ActivityTrainingstagebuch.class);
                    break;
                // VeloHero opens the same activity as Trainingstagebuch and is told apart only by
                // the velohero extra.
                case "VeloHero":
                    intent = new Intent(activity, ActivityTrainingstagebuch.class);
                    intent.putExtra("velohero", true);
                    break;
                case "GPSies":
                    intent = new Intent(activity, ActivityGpsies.class);
                    break;
                case "OpenXplora":
                    intent = new Intent(activity, ActivityOpenxplora.class);
                    break;
                case "OpenStreetMaps":
                    intent = new Intent(activity, ActivityOsm2.class);
                    intent.putExtra("descr", track.description);
                    break;
            }
            if (intent!=null) {
                // Every launched intent carries the track's database id, whichever service was
                // chosen.
                intent.putExtra("track_id", track.dbId);
                activity.startActivityForResult(intent, request);
                // Leaving the loop here keeps later entries unblanked and limits each call to one
                // started activity.
                break;
            }
        }
    }
}
