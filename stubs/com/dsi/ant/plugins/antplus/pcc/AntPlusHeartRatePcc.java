package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in (the ANT+ plugin library is not served): the heart-rate monitor client. */
public class AntPlusHeartRatePcc extends AntPluginPcc {

    public enum DataState { LIVE_DATA, INITIAL_VALUE, ZERO_DETECTED, UNRECOGNIZED }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private IHeartRateDataReceiver heartRateReceiver;
    private long beats;

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, DeviceType.HEARTRATE, antDeviceNumber, new AntPlusHeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    /** The monitor sends a heart rate (stand-in: called by tests). */
    public void sendHeartRate(int bpm) {
        beats++;
        if (heartRateReceiver != null) {
            // The beat event time is worked out as beats × 60 / bpm, not measured, and
            // INITIAL_VALUE is never reported.
            heartRateReceiver.onNewHeartRateData(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), bpm, beats,
                    BigDecimal.valueOf(beats * 60.0 / Math.max(bpm, 1)), bpm == 0 ? DataState.ZERO_DETECTED : DataState.LIVE_DATA);
        }
    }
}
