/*
 * On each tick, sends the service's user, password, tracks setting, nick and own location to the
 * tracker's request. TrackingPositionListener keeps that own location up to date.
 */
package unnamed;

import android.location.Location;

import com.obdera.oruxmaps.servicios.TrackingService;

import java.util.TimerTask;

/** The multitracking logger's periodic request for the friends' positions, with the user's own. */
public class TrackingTimerTask extends TimerTask {

    private final TrackingService service;

    public TrackingTimerTask(TrackingService service) {
        this.service = service;
    }

    @Override
    public void run() {
        MultitrackTracker tracker = TrackingService.getTracker(service);
        // Once the service stops or has no tracker, the task cancels itself, so the timer stops
        // running it.
        if (!service.isRunning() || tracker == null) {
            cancel();
            return;
        }
        Location location = TrackingService.getMyLocation(service);
        tracker.request(TrackingService.getUser(service), TrackingService.getPassword(service),
                TrackingService.getTracks(service), location, TrackingService.getNick(service));
    }
}
