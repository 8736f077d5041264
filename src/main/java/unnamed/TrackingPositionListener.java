package unnamed;

import com.obdera.oruxmaps.servicios.TrackingService;

/** Keeps the multitracking logger's own position and checks the friends' proximity alarm. */
public class TrackingPositionListener implements LocationListener2 {

    private final TrackingService service;

    public TrackingPositionListener(TrackingService service) {
        this.service = service;
    }

    @Override
    public void onEvent(LocationEvent event) {
        TrackingService.getMyLocation(service).set(event.location);
        TrackingService.checkProximityOf(service);
    }
}
