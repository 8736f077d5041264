/*
 * Asks an external BRouter routing app, over a bound service, for a route through the given
 * waypoints and posts the result to a map handler as message code 6749. `route` packs the
 * coordinates and options into a Bundle and binds to the service. The connection callback hands
 * the blocking request to the application executor, where `deliverResult` parses the GPX reply,
 * rewrites turn names into internal codes and unbinds. The shared `cancelled` flag is checked at
 * each stage, so that no message is sent once `cancel` has been called.
 */
package unnamed;

import btools.routingapp.IBRouterService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BRouterTask implements RoutingTask {

    /**
     * Volatile because it is written by `cancel` and read from the service callback and executor
     * threads.
     */
    public volatile boolean cancelled;

    @Override
    public void route(final List<Waypoint3> waypoints, Handler mapActivityHandler, final boolean useShortRoute, final String... params) {

        // Held weakly so a pending route does not keep the handler alive; if it has been
        // collected, the result is dropped.
        final WeakReference<Handler> weakHandler = new WeakReference<>(mapActivityHandler);

        // Request parameters passed to the BRouter service
        final Bundle bundle = new Bundle();
        bundle.putString("turnInstructionFormat", "locus");
        bundle.putInt("timode", 6);
        bundle.putString("trackFormat", "gpx");
        bundle.putInt("engineMode", 0);
        // Latitudes and longitudes go into parallel arrays in waypoint order, so index i of both
        // arrays is waypoint i.
        int j = waypoints.size();
        double[] lons = new double[j];
        double[] lats = new double[waypoints.size()];
        for (int n = lons.length, i = 0; i < n; i++) {
            GeoPoint p = waypoints.get(i);
            lons[i] = p.longitude;
            lats[i] = p.latitude;
        }
        bundle.putDoubleArray("lats", lats);
        bundle.putDoubleArray("lons", lons);
        // The caller must pass at least two params, or this throws before any binding happens.
        bundle.putString("fast", params[0]);
        bundle.putString("v", params[1]);

        ServiceConnection mRouterConnection = new ServiceConnection() {

            // Runs on an executor thread because `getTrackFromParams` blocks until routing ends. A
            // message's arg1 is 0 with a Track in obj on success, and 1 with a text in obj on
            // failure.
            private void deliverResult(final IBRouterService routerService, final Bundle bundle, final WeakReference weakHandler) {
                Track track = null;
                String resultString = null;
                try {
                    resultString = routerService.getTrackFromParams(bundle);
                    // A null reply leaves both track and resultString null, which later produces
                    // the plain "error" message.
                    if (resultString == null) ;
                    else if (isCancelled(BRouterTask.this)) ;
                    else {
                        ByteArrayInputStream bais = new ByteArrayInputStream(resultString.getBytes("UTF-8"));
                        GpxReader gpxReader = new GpxReader();
                        track = gpxReader.parseTrack("", bais, true);
                    }
                } catch (Exception e) {
                    // The exception text becomes the error message shown to the user.
                    resultString = e.toString();
                }

                // Unbinds after every request, whether it succeeded or failed, before any message
                // is sent.
                Aplicacion.instance.unbindService(this);
                Handler mapActivityHandler = (Handler) weakHandler.get();
                if (mapActivityHandler == null) return;
                // A cancelled task unbinds but posts nothing.
                if (isCancelled(BRouterTask.this)) return;
                Message message = mapActivityHandler.obtainMessage(6749);
                if (track != null) {
                    applyTurnCodes(track);
                    ArrayList<Track.Segment> segments = track.getSegments();
                    // A track with no segments, or with an empty first segment, is reported as an
                    // error with the size_zero text.
                    if (segments.size() == 0 || segments.get(0).size() == 0) {
                        message.arg1 = 1;
                        message.obj = Aplicacion.instance.getString(R.string.size_zero);
                    } else {
                        track.recomputeStats(true, false);
                        message.arg1 = 0;
                        message.obj = track;
                    }
                } else {
                    message.arg1 = 1;
                    if (resultString != null) {
                        // Long error texts are cut: a 250-character text keeps its first 199
                        // characters, while one of exactly 200 is sent whole.
                        message.obj = resultString.length() > 200 ? resultString.substring(0, 199) : resultString;
                    } else {
                        message.obj = "error";
                    }
                }
                mapActivityHandler.sendMessage(message);
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // If cancelled before the connection arrives, the service is released at once and
                // no request is made.
                if (isCancelled(BRouterTask.this)) {
                    Aplicacion.instance.unbindService(this);
                    return;
                }
                IBRouterService routerService = IBRouterService.Stub.asInterface(iBinder);
                // Connection callbacks arrive on the main thread, so the blocking call is moved
                // off it.
                Aplicacion.instance.getExecutor().execute(() -> {
                    deliverResult(routerService, bundle, weakHandler);
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        Intent intent = new Intent();
        intent.setClassName(getRouterPackage(), getRouterServiceClass());

        // If the bind cannot start, for example because the routing app is not installed, an error
        // is posted straight away through the strong handler reference, unless the task is
        // cancelled.
        if (!Aplicacion.instance.bindService(intent, mRouterConnection, Context.BIND_AUTO_CREATE)) {
            if (isCancelled(this)) return;
            Message message = mapActivityHandler.obtainMessage(6749, 1, 0, "error");
            mapActivityHandler.sendMessage(message);
        }
    }


    // Maps the turn instruction names of the route points to internal turn codes
    public void applyTurnCodes(Track track) {
        Collection<Waypoint3> waypointCollection = track.getWaypoints();
        for (Waypoint3 wp : waypointCollection) {
            // Names are compared in lower case, so "Slight Right" and "slight right" map alike.
            String comment = wp.getName().toLowerCase();
            switch (comment) {
                case "straight":
                    wp.index = 1002;
                    break;
                case "slight right":
                    wp.index = 1016;
                    break;
                case "right":
                    wp.index = 1001;
                    break;
                case "sharp right":
                    wp.index = 1018;
                    break;
                case "u-turn":
                    wp.index = 1003;
                    break;
                case "sharp left":
                    wp.index = 1019;
                    break;
                case "left":
                    wp.index = 1000;
                    break;
                case "slight left":
                    wp.index = 1017;
                    break;
                case "keep right":
                    wp.index = 1014;
                    break;
                case "keep left":
                    wp.index = 1015;
                    break;
                default:
                    // For exit instructions only the final character is parsed. "take exit 3"
                    // gives 3 and code 1011; a non-digit ending gives 0, and the index is left as
                    // it was.
                    if (comment.startsWith("take exit")) {
                        int exit = 0;
                        try {
                            exit = Integer.parseInt(comment.substring(comment.length() - 1));
                        } catch (NumberFormatException e) {
                        }
                        switch (exit) {
                            case 1:
                                wp.index = 1009;
                                break;
                            case 2:
                                wp.index = 1010;
                                break;
                            case 3:
                                wp.index = 1011;
                                break;
                            case 4:
                                wp.index = 1012;
                                break;
                            case 5:
                                wp.index = 1013;
                                break;
                        }
                    }
                    break;
            }
            // The tag takes the name of the media item found for the index, and the name is
            // cleared, so the turn text is shown only through the tag.
            MediaItem item = Waypoint3.getCache().findById(wp.index);
            wp.tag = item.name;
            wp.setName("");
        }
    }

    /**
     * Static accessor used from the anonymous connection, where `this` is the connection rather
     * than the task.
     */
    public static boolean isCancelled(BRouterTask BRouterTask) {
        return BRouterTask.cancelled;
    }

    /**
     * Together with `getRouterServiceClass` this names the explicit component that `route` binds
     * to.
     */
    public String getRouterPackage() {
        return "btools.routingapp";
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    public String getRouterServiceClass() {
        return "btools.routingapp.BRouterService";
    }

}
