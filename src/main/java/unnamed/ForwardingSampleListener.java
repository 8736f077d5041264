package unnamed;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ForwardingSampleListener implements Sampling.SampleListener {
    public Sampling.SampleListener delegate;
    public long key = -1L;
    public EnumSet<ParseFlag> flags;
    public int rank;
    public long lastValue = -1L;
    public Sampling.SampleState mode;

    public ForwardingSampleListener(Sampling.SampleListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Only the latest sample is kept, overwriting the previous one. precision is not stored.
     */
    @Override
    public void onSample(long key, EnumSet<ParseFlag> flags, int rank, long value, BigDecimal precision, Sampling.SampleState mode) {
        this.key = key;
        this.flags = flags;
        this.rank = rank;
        this.lastValue = value;
        this.mode = mode;
    }

    /**
     * Replays the stored sample only when the keys match, using the caller's precision; flags here
     * is ignored. key starts at -1, so nothing matches before a sample except -1.
     */
    public void forwardIfMatch(long key, EnumSet<ParseFlag> flags, BigDecimal precision) {
        if (key == this.key) {
            this.delegate.onSample(this.key, this.flags, this.rank, this.lastValue, precision, this.mode);
        }
    }
}
