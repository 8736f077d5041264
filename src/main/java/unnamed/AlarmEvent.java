package unnamed;

/** Posted when a navigation alarm goes off (waypoint reached, off route); the app wakes the map. */
public class AlarmEvent extends Processor<AlarmListener> {
    public static final Processor.Result<AlarmListener> DEFAULT = new Processor.Result<>();

    @Override
    public Processor.Result<AlarmListener> createResult() {
        return DEFAULT;
    }

    @Override
    public void process(AlarmListener listener) {
        listener.onAlarm(this);
    }
}
