/*
 * Not in the plugin library: plays the sensor's battery page, delivered on the caller's thread.
 */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in (the ANT+ plugin library is not served): the common pages of the bike speed and cadence sensors. */
public abstract class AntPlusBikeSpdCadCommonPcc extends AntPluginPcc {

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal batteryVoltage,
                BatteryStatus batteryStatus);
    }

    protected IBatteryStatusReceiver batteryReceiver;

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryReceiver = receiver;
    }

    public void sendBatteryStatus(BigDecimal voltage, BatteryStatus status) {
        if (batteryReceiver != null) {
            batteryReceiver.onNewBatteryStatus(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), voltage, status);
        }
    }
}
