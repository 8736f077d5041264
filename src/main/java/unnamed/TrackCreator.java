package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;

import java.util.Locale;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * Dialog that makes a route to a waypoint: either the waypoint is added to the route being built,
 * or a route from the last known position to the waypoint is calculated online (GraphHopper,
 * router type 0) for the chosen vehicle.
 */
public class TrackCreator extends FragmentView {

    /** Receives the two-point track to calculate, the router type and the router's two parameters. */
    public interface RouteListener {
        void onRoute(Track track, int routerType, String vehicle, String locale);
    }

    private static final String[] VEHICLES = {"foot", "car", "bike"};

    private Waypoint3 target;
    private Runnable addToRoute;
    private RouteListener routeListener;

    public TrackCreator create(Activity activity, Waypoint3 target, Runnable addToRoute, RouteListener routeListener) {
        this.target = target;
        this.addToRoute = addToRoute;
        this.routeListener = routeListener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {getString(R.string.add_to_route), getString(R.string.route_foot),
                getString(R.string.route_car), getString(R.string.route_bike)};
        return new AlertDialog.Builder(getActivity()).setTitle(target != null ? target.name : null)
                .setItems(items, (dialog, which) -> choose(which)).create();
    }

    private void choose(int which) {
        if (target == null) {
            return;
        }
        if (which == 0) {
            addToRoute.run();
            return;
        }
        Location here = GpsLocationTracker.getInstance().getLastKnownLocation(true);
        if (here == null) {
            Aplicacion.instance.showResourceMessage(R.string.no_location, android.widget.Toast.LENGTH_LONG);
            return;
        }
        Track track = new Track();
        track.addWaypoint(new Waypoint3(track, 0, 0, here.getLongitude(), here.getLatitude(),
                (float) here.getAltitude(), null, 0, "", ""));
        track.addWaypoint(target);
        routeListener.onRoute(track, 0, VEHICLES[which - 1], Locale.getDefault().getLanguage());
    }
}
