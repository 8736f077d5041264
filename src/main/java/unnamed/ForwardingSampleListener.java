/*
 * Holds the latest heart-rate sample and replays it to a delegate on request. onNewHeartRateData
 * copies every argument except precision into public fields, overwriting the previous sample.
 * forwardIfMatch then hands those stored values to the delegate, but only when the given key
 * equals the stored one, and it passes the caller's precision instead. Before the first sample,
 * key and lastValue are -1 while flags and mode are null.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

public class ForwardingSampleListener implements AntPlusHeartRatePcc.IHeartRateDataReceiver {
    public AntPlusHeartRatePcc.IHeartRateDataReceiver delegate;
    public long key = -1L;
    public EnumSet<EventFlag> flags;
    public int rank;
    public long lastValue = -1L;
    public AntPlusHeartRatePcc.DataState mode;

    public ForwardingSampleListener(AntPlusHeartRatePcc.IHeartRateDataReceiver delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onNewHeartRateData(long key, EnumSet<EventFlag> flags, int rank, long value, BigDecimal precision, AntPlusHeartRatePcc.DataState mode) {
        this.key = key;
        this.flags = flags;
        this.rank = rank;
        this.lastValue = value;
        this.mode = mode;
    }

    public void forwardIfMatch(long key, EnumSet<EventFlag> flags, BigDecimal precision) {
        // The flags argument plays no part; the cached flags are what the delegate receives.
        if (key == this.key) {
            this.delegate.onNewHeartRateData(this.key, this.flags, this.rank, this.lastValue, precision, this.mode);
        }
    }
}
