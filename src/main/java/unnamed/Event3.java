package unnamed;

/** Posted for each AIS message read from the external NMEA source, or with lost set when the source is lost. */
public class Event3 extends Processor<ResultCallback4> {
    public static final Processor.Result<ResultCallback4> TYPE = new Processor.Result<>();
    /** The decoded message, null when lost. */
    public final AisParser.AisMessage fix;
    public final boolean lost;

    public Event3(AisParser.AisMessage fix, boolean lost) {
        this.fix = fix;
        this.lost = lost;
    }

    @Override
    public Processor.Result<ResultCallback4> createResult() {
        return TYPE;
    }

    @Override
    public void process(ResultCallback4 listener) {
        listener.onFix(this);
    }
}
