package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in (the ANT+ plugin library is not served): the environment (temperature) sensor client. */
public class AntPlusEnvironmentPcc extends AntPlusCommonPcc {

    public interface ITemperatureDataReceiver {
        void onNewTemperatureData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal currentTemperature,
                long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    private ITemperatureDataReceiver temperatureReceiver;
    private long events;
    private BigDecimal low, high;

    public static PccReleaseHandle<AntPlusEnvironmentPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusEnvironmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, DeviceType.ENVIRONMENT, antDeviceNumber, new AntPlusEnvironmentPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeTemperatureDataEvent(ITemperatureDataReceiver receiver) {
        temperatureReceiver = receiver;
    }

    /** The sensor sends a temperature in °C (stand-in: called by tests). */
    public void sendTemperature(BigDecimal celsius) {
        events++;
        low = low == null || celsius.compareTo(low) < 0 ? celsius : low;
        // Low and high are the extremes of the readings sent to this client so far, not of the
        // last 24 hours as a real sensor reports them.
        high = high == null || celsius.compareTo(high) > 0 ? celsius : high;
        if (temperatureReceiver != null) {
            temperatureReceiver.onNewTemperatureData(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), celsius, events, low, high);
        }
    }
}
