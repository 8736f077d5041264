package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in (the ANT+ plugin library is not served): the common data pages of the newer profiles. */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeOperatingTime,
                BigDecimal batteryVoltage, BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                int numberOfBatteries, int batteryIdentifier);
    }

    protected IBatteryStatusReceiver batteryReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryReceiver = receiver;
    }

    /** The device sends its battery page (stand-in: called by tests through the client). */
    public void sendBatteryStatus(BigDecimal voltage, BatteryStatus status) {
        if (batteryReceiver != null) {
            batteryReceiver.onNewBatteryStatus(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), 0, voltage, status, 2, 1, 0);
        }
    }
}
