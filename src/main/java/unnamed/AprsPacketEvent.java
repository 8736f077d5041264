package unnamed;

/** Posted for each packet read from the APRS-IS server, or with error set when the connection fails or drops. */
public class AprsPacketEvent extends Processor<AprsListener> {
    public static final Processor.Result<AprsListener> TYPE = new Processor.Result<>();
    /** The parsed packet, null on error. */
    public final ConnectionInfo packet;
    public final boolean error;

    public AprsPacketEvent(ConnectionInfo packet, boolean error) {
        this.packet = packet;
        this.error = error;
    }

    @Override
    public Processor.Result<AprsListener> createResult() {
        return TYPE;
    }

    @Override
    public void process(AprsListener listener) {
        listener.onEvent(this);
    }
}
