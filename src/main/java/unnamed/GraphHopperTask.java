package unnamed;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Routing by GraphHopper: online through its web service (params vehicle, locale) or offline on
 * the graph folder of the settings (params weighting type, vehicle). The route goes to the handler
 * as message 6749 like BRouterTask's: arg1 0 and the Track as obj, or arg1 1 and an error text.
 */
public class GraphHopperTask implements RoutingTask {

    public volatile boolean cancelled;

    @Override
    public void route(List<Waypoint3> waypoints, Handler handler, boolean online, String... params) {
        final WeakReference<Handler> handlerRef = new WeakReference<>(handler);
        GraphHopperRouter.RouteCallback callback = (result, status, error) -> deliver(handlerRef, result, status, error);
        if (online) {
            new GraphHopperRouter().routeAsync(waypoints, params[0], params[1], callback);
        } else {
            new GraphHopperRouter().routeInBackground(waypoints, params[1], params[0], callback);
        }
    }

    private void deliver(WeakReference<Handler> handlerRef, GraphHopperRouter.RouteResult result, int status, String error) {
        Handler handler = handlerRef.get();
        if (handler == null || cancelled) return;
        Message message = handler.obtainMessage(6749);
        if (status == 0 && result != null && !result.points.isEmpty()) {
            Track track = new Track(new Date());
            Track.Segment segment = track.ensureOpenSegment();
            for (GraphHopperRouter.RouteResult.RoutePoint p : result.points) {
                segment.appendPoint(new TrackPoint2(p.longitude, p.latitude, p.elevation, 0L), false);
            }
            track.recomputeStats(true, false);
            message.arg1 = 0;
            message.obj = track;
        } else {
            message.arg1 = 1;
            message.obj = error != null ? error : Aplicacion.instance.getString(R.string.size_zero);
        }
        handler.sendMessage(message);
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
