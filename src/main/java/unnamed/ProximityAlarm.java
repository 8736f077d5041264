/*
 * Runs a repeating proximity check that sends the SOS message when every track point inside the
 * time window, and the newest point older than it, lie within the distance of the current
 * location. startAlerts clears any previous run, sets the shared proximityActive flag and
 * schedules a Timer task with the window as both delay and period. Each tick posts
 * sendProximityAlerts to the UI thread while that flag and alarmsAllowed stay set, and cancels the
 * timer otherwise. stopAlerts clears the flag and cancels the timer. The permission checks call it
 * when SMS or phone-state permission is missing.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ProximityAlarm {

    public Timer timer;

    public final void sendProximityAlerts(final long tiempoalertas, final double distalertas) {
        // calcular si se permite enviar sms
        if (ContextHelper.checkSelfPermission(Aplicacion.instance, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED) {
            Aplicacion.instance.showResourceMessage(R.string.no_sms_permiso, Toast.LENGTH_LONG);
            stopAlerts();
            return;
        }
        if (ContextHelper.checkSelfPermission(Aplicacion.instance, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            Aplicacion.instance.showResourceMessage(R.string.no_phone_permiso, Toast.LENGTH_LONG);
            stopAlerts();
            return;
        }

        Location loc = TrackLogger.getInstance().getCurrentLocation();
        // With no fix yet, this tick's check is skipped quietly and the timer keeps running.
        if (loc == null) return;

        long timenow = System.currentTimeMillis();
        boolean enviado = false;
        // Ejecutamos la rutina que busca si hay que alertar de puntos
        Track es = TrackLogger.getInstance().getTrackSessionInstance();
        ArrayList<Track.Segment> segs = es.getSegments();
        int size = segs.size();

        if (size > 0) {
            // Segments and their points are walked newest first; enviado ends both loops, whether
            // or not a message went out.
            for (int is = size - 1; is >= 0; is--) {

                Track.Segment s = segs.get(is);
                try {
                    ArrayList<TrackPoint2> trackPoints = s.pointList();
                    for (int itrk = trackPoints.size() - 1; itrk >= 0; itrk--) {
                        TrackPoint2 tp = trackPoints.get(itrk);
                        // comprobamos si la diferencia de la hora y la distancia está en rango de tolerancia
                        double distanceTo = GeoMath.distance(tp.latitude, tp.longitude,
                                loc.getLatitude(), loc.getLongitude());
                        // Example with window 600000 and distance 50: recent points 10 and 30 away
                        // pass, and a first older point 40 away sends the message. Any recent
                        // point 60 away stops the scan with nothing sent.
                        if (timenow - tp.time >= tiempoalertas) {
                            // no esta en limite
                            //  si hay que alertar
                            if (distanceTo <= distalertas) {
                                // si hay que alertar, enviamos el sms
                                SosNotifier.send(PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile)
                                        .getString("sos_msgs", Aplicacion.instance.getString(R.string.sos_msg2)), "proximity", Aplicacion.instance);
                            }
                            // en cualquier caso paramos el bucle
                            enviado = true;
                            break;
                        } else {
                            // si esta dentro del límite de tiempo y estamos fuera, hemos de salir
                            if (distanceTo > distalertas) {
                                enviado = true;
                                break;
                            }
                        }
                    }
                } finally {
                    // Runs unlockRead even when the scan breaks out or throws.
                    s.unlockRead();
                }
                if (enviado)
                    break;
            }
        }
    }

    public boolean startAlerts(final long tiempoalertas, final double distalertas) {
        stopAlerts();
        if (!Aplicacion.instance.settings.alarmsAllowed)
            return false;

        //si no avisó del uso
        if (LicenseCheck.shouldShowDialog(Aplicacion.instance)) {
            Intent dialin = new Intent(Aplicacion.instance, ActivityDialog.class);
            dialin.putExtra("dialogo", 1);
            dialin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(dialin);
        }
        Aplicacion.instance.settings.proximityActive = true;
        // A new Timer per start; stopAlerts has already cancelled the previous one.
        timer = new Timer();
        TimerTask action = new TimerTask() {
            @Override
            public void run() {

                if (isActive() && Aplicacion.instance.settings.alarmsAllowed) {
                    // The task runs on the timer's thread, so the check is handed to the UI
                    // thread.
                    Aplicacion.instance.runOnUiThread(() -> check(tiempoalertas, distalertas));

                } else {
                    // Cancelling from inside the task stops further ticks once stopAlerts has run
                    // or alarmsAllowed is cleared.
                    timer.cancel();
                    timer.purge();
                }
            }

            private void check(long tiempoalertas, double distalertas) {
                sendProximityAlerts(tiempoalertas, distalertas);
            }
        };

        // iniciamos la rutina que busca si hay que alertar de puntos
        timer.schedule(action, tiempoalertas, tiempoalertas);
        return true;
    }

    public void stopAlerts() {
        Aplicacion.instance.settings.proximityActive = false;
        if (this.timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    public boolean isActive() {
        return Aplicacion.instance.settings.proximityActive;
    }
}
