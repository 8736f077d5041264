/*
 * Wraps a position fix, with its latitude, longitude and time, as an event delivered to
 * LocationListener2 handlers. Every instance reports the shared static TYPE key, and process hands
 * the event itself to the listener's onEvent.
 */
package unnamed;

import android.location.Location;

public class LocationEvent extends Processor<LocationListener2> {
    public static final Processor.Result<LocationListener2> TYPE = new Processor.Result<>();
    public final Location location;
    public final double latitude;
    public final long time;
    public final double longitude;

    public LocationEvent(Location location, double latitude, double longitude, long time) {
        this.location = location;
        this.latitude = latitude;
        this.time = time;
        this.longitude = longitude;
    }

    @Override
    public Processor.Result<LocationListener2> createResult() {
        // Returns the one static instance, so all location events share the same result key.
        return TYPE;
    }

    @Override
    public void process(LocationListener2 listener) {
        listener.onEvent(this);
    }
}
