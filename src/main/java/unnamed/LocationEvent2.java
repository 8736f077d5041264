package unnamed;

/** Posted when the map's centre moved (coordinates and altitude labels updated), with the new centre. */
public class LocationEvent2 extends Processor<LocationEvent2.Listener> {
    public static final Processor.Result<Listener> TYPE = new Processor.Result<>();
    public final double latitude;
    public final double longitude;

    public interface Listener {
        void onMapCentre(LocationEvent2 event);
    }

    public LocationEvent2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Processor.Result<Listener> createResult() {
        return TYPE;
    }

    @Override
    public void process(Listener listener) {
        listener.onMapCentre(this);
    }
}
