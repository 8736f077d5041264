/*
 * Shares this device's position with a multitrack server and draws the other chosen users'
 * positions on the map. A single instance, created on demand, loads the wanted users and the
 * credentials from preferences, keeps one map point per enabled user, and on start registers with
 * the track logger to receive location updates. A timer polls the server and sends the last known
 * location when there is one. Replies come back through the handler, which copies their
 * coordinates into the matching points and then reprojects those points to screen coordinates.
 * Drawing happens only while the service is started and visible, and only in mode 2.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.integracion.multitrack.MultitrackMessageHandler;
import com.obdera.oruxmaps.integracion.multitrack.MultitrackResponse;
import com.obdera.oruxmaps.integracion.multitrack.ServidorMultitrack;
import com.obdera.oruxmaps.mapas.interfaces.CallMeLocation;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TrackingService extends CallMeLocation implements Pintable,ITrackLoggerService {

    
    private static TrackingService instance;
    private boolean        started;
    private boolean pintate;
    private AppStatus      status;
    private TrackLogger    trackLogger;
    private long           updateTime;
    private Timer timer;
    private Paint letterPaint;
    private MultitrackMessageHandler messageHandler;
    private ArrayList<com.obdera.oruxmaps.actividades.ActivityMultitrack.User> users;
    private float zoom;
    private String user;
    private String pass;
    private String locale;
    private Location location;
    private HashMap<ActivityMultitrack.User,PuntoInteresMapa> puntos;
    private ServidorMultitrack servidor;
    private double shiftLat;
    private double shiftLon;
    private int xMarker;
    private int yMarker;

    /**
     * Server replies arrive here as a bundle string under "RESPONSE". A reply is ignored when the
     * service is stopped, when parsing throws, or when parsing returns null. If messageHandler
     * failed to construct, the call throws and lands in the error path.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (started) {
                Bundle b = msg.getData();
                String resp = b.getString("RESPONSE");
                MultitrackResponse evt = null;
                boolean err = false;
                try {
                    evt = messageHandler.trataMensaje(resp);
                } catch (Exception e) {
                    err = true;
                }
                if (!err && evt != null) {

                    switch (evt.tipo) {
                        case USERS:
                            ArrayList<ActivityMultitrack.User> res = (ArrayList<ActivityMultitrack.User>) evt.data;
                            if (res != null) {
                                for (ActivityMultitrack.User us : res) {
                                    // A reply user is matched by id against the wanted list, and
                                    // its point is then looked up by that list's object, because
                                    // those objects are the map keys. Users that are not enabled
                                    // have no point and are skipped.
                                    for (ActivityMultitrack.User us2 : users) {
                                        if (us.id.equals(us2.id)) {
                                            PuntoInteresMapa user = puntos.get(us2);
                                            if (user != null) {
                                                user.lat = us.lat;
                                                user.lon = us.lon;
                                                user.alt = (float) us.alt;
                                                user.time = new Date(us.time);
                                            }
                                            break;
                                        }
                                    }
                                } // for us in res
                            }
                            // The refresh and reprojection run even when the reply carried no user
                            // list.
                            TrackLogger.getTrackLogger().requestUIRefresh();
                            actualizaPosicionamiento();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Order matters here: puntos and letterPaint must exist before restauraPreferencias, which
     * fills the map and styles the paint.
     */
    private TrackingService() {
        zoom = 1;
        status = AppStatus.getInstance();
        trackLogger = TrackLogger.getTrackLogger();
        pintate = false;
        letterPaint = new Paint();
        puntos = new HashMap<ActivityMultitrack.User, PuntoInteresMapa>();
        restauraPreferencias();
        try {
            messageHandler = new MultitrackMessageHandler();
        } catch (Exception e) {

        }

        // Marker offsets scale with screen density, so at dips 2 they are 32 and 80 pixels.
        xMarker = (int) (16 * status.dips);
        yMarker = (int) (40 * status.dips);


        letterPaint.setAntiAlias(true);
        letterPaint.setTypeface(Typeface.DEFAULT_BOLD);
        servidor = new ServidorMultitrack(handler);
        // localización inicial
        LocationManager locationManager = (LocationManager) status.getSystemService(Context.LOCATION_SERVICE);
        // The initial position comes from the network provider, with GPS as the fallback. If this
        // throws, location stays null and the first polls are sent without a position.
        try {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {

        }
    }


    /**
     * Creates the single instance lazily on the first call.
     */
    public static TrackingService getTrackingService() {
        if (instance == null) instance = new TrackingService();
        return instance;
    }


    /**
     * Capable only when stored multitrack credentials exist and both the user and the password are
     * non-empty.
     */
    public static boolean capable(){
        String[] userData = PrefManager.getMultitrackUser();
        return !(userData == null ||
                userData[0].length() == 0 ||
                userData[1].length() == 0);
    }

    /**
     * Any previous timer is cancelled first, so only one timer polls at a time. One request
     * without a position goes out immediately, and the task then repeats every updateTime ms after
     * an equal first delay. java.util.Timer rejects a period that is not positive, so updateTime
     * must be above zero. The task cancels its own timer once the service is stopped.
     */
    private void startTimer() {
        cancelTimer();
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                if (started){
                    if (location != null){
                        servidor.pedirUsers(user,pass,users,location.getLatitude(),location.getLongitude(),location.getAltitude(),location.getTime(),locale);
                    }else
                        servidor.pedirUsers(user, pass, users, locale);
                } else cancelTimer();
            }
        };
        servidor.pedirUsers(user,pass,users,locale);
        timer.schedule(tt, updateTime, updateTime);
    }


    /**
     * A cancelled Timer cannot be rescheduled, which is why startTimer always creates a new one.
     */
    private void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    @Override
    public void pause() {
        // Only polling stops here; started stays true, so resume restarts polling.
        cancelTimer();
    }

    @Override
    public void resume() {
        if (started) startTimer();
    }


    @Override
    public void restauraPreferencias() {

        // Points are rebuilt from scratch at 0,0 with the current time, so they stay hidden until
        // the first reply. A changed updateTime takes effect only on the next start or resume.
        users = PrefManager.getMultitrackDeseados();
        puntos.clear();
        for (ActivityMultitrack.User us: users){
            if (us.enable) puntos.put(us,new PuntoInteresMapa(null,0,0,0.0,0.0,0.0f,new Date(),45,us.nick,us.id));
        }
        updateTime = status.updateMultitrack;
        String[] res = PrefManager.getMultitrackUser();
        user = res[0];
        pass = res[1];
        locale = Locale.getDefault().toString();

        letterPaint.setColor(status.letterColor);
        letterPaint.setTextSize(status.lettersize);
    }


    @Override
    public void start(Object...params) {
        // started must be set before startTimer, because the timer task cancels itself when
        // started is false.
        started = true;
        trackLogger.anyadeCallMe(this);
        startTimer();
    }

    @Override
    public void stop() {
        started = false;
        trackLogger.borraCallMe(this);
        cancelTimer();
    }

    @Override
    public void callMe(Location location) {
        // The timer thread reads this value on its next poll.
        this.location = location;
    }


    @Override
    public boolean isPintate() {
        return pintate;
    }


    @Override
    public void actualizaPosicionamiento() {

        if (!started) return;
        int[] xy = new int[2];
        // Without a translator, points keep their previous screen coordinates.
        if (trackLogger.traductor == null) return;

        for (PuntoInteresMapa mpt2:puntos.values()){
            trackLogger.traductor.LatLonToXY(mpt2.lat+shiftLat, mpt2.lon+shiftLon, xy);
            mpt2.x = xy[0];
            mpt2.y = xy[1];
        }
    }

    /**
     * These offsets are added to every point's latitude and longitude before projection. They only
     * take effect on the next actualizaPosicionamiento.
     */
    public void setShifts(double lat, double lon) {
        shiftLat = lat;
        shiftLon = lon;
    }

    @Override
    public void pintate(Canvas canvas, int modo, float x, float y, float rotado) {

        if (!started || !pintate) return;

        switch (modo) {
            case 2:
                canvas.save();
                // The canvas is scaled by 1/zoom, and each translation is multiplied by zoom.
                // Positions therefore land correctly while icons and labels keep their pixel size.
                // For example, at zoom 2 a point 10 px right of x is translated by 20 scaled
                // units, which is 10 screen px.
                canvas.scale(1 / this.zoom, 1 / this.zoom);

                long ya = System.currentTimeMillis();
                for (PuntoInteresMapa mp : puntos.values()) {
                    // A point with both lat and lon at zero is skipped, which covers the initial
                    // 0,0 placeholder.
                    if (mp.lat != 0.0 || mp.lon != 0.0) {
                        canvas.translate((mp.x - x) * zoom, (mp.y - y) * zoom);
                        canvas.rotate(rotado);
                        if (mp.icono == null) mp.setIcono(true);
                        canvas.drawBitmap(mp.icono, -xMarker, -yMarker, null);

                        if (mp.nombre != null) {
                            long del = ya - mp.time.getTime();
                            String texto;
                            // A label shows its age once the fix is over two minutes old. For
                            // example, a fix 300000 ms old is shown as "name (5 min.)".
                            if (del > 120000) texto = mp.nombre + " (" + del / 60000 + " min.)";
                            else texto = mp.nombre;
                            canvas.drawText(texto, 4, 0, letterPaint);
                        }
                        // Rotation and translation are undone by hand, so each point starts from
                        // the same origin.
                        canvas.rotate(-rotado);
                        canvas.translate(-(mp.x - x) * zoom, -(mp.y - y) * zoom);
                    }
                }
                canvas.restore();
                break;
            default:
                break;
        }
    }

    @Override
    public void setNivelZoom(float zoomActual) {
        zoom = zoomActual;
    }

    @Override
    public void setPintate(boolean pintate) {
        this.pintate = pintate;
    }

    /**
     * Returns the first point whose own hit test accepts x and y, or null. HashMap iteration order
     * is unspecified, so with overlapping markers which point is returned is not fixed.
     */
    public PuntoInteresMapa tap(int x, int y, float dpx) {
        for (PuntoInteresMapa mp:puntos.values()) {
            if (mp.tap(x,y,dpx))
                return mp;
        }
        return null;
    }

}
