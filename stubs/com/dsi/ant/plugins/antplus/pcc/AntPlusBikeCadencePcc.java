package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in (the ANT+ plugin library is not served): the bike cadence sensor client; a combined
 * speed and cadence sensor is opened with isSpdCadCombinedSensor.
 */
public class AntPlusBikeCadencePcc extends AntPlusBikeSpdCadCommonPcc {

    public interface ICalculatedCadenceReceiver {
        void onNewCalculatedCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence);
    }

    public interface IRawCadenceDataReceiver {
        void onNewRawCadenceData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal timestampOfLastEvent,
                long cumulativeRevolutions);
    }

    private final boolean combined;
    private ICalculatedCadenceReceiver cadenceReceiver;
    private IRawCadenceDataReceiver rawReceiver;
    private long revolutions;
    private double eventTime;

    private AntPlusBikeCadencePcc(boolean combined) {
        this.combined = combined;
    }

    public static PccReleaseHandle<AntPlusBikeCadencePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeCadencePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold is ignored here, unlike the ANT+ plugin, which uses it to limit
        // the search to nearby sensors.
        return requestAccess(context, isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_CADENCE,
                antDeviceNumber, new AntPlusBikeCadencePcc(isSpdCadCombinedSensor), resultReceiver, stateReceiver);
    }

    public boolean isSpeedAndCadenceCombinedSensor() {
        return combined;
    }

    public void subscribeCalculatedCadenceEvent(ICalculatedCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeRawCadenceDataEvent(IRawCadenceDataReceiver receiver) {
        rawReceiver = receiver;
    }

    /** The sensor reports revolutions at the given cadence for the given seconds (stand-in: called by tests). */
    public void sendCadence(double rpm, double seconds) {
        revolutions += Math.round(rpm * seconds / 60);
        eventTime += seconds;
        long now = System.currentTimeMillis();
        if (cadenceReceiver != null) {
            cadenceReceiver.onNewCalculatedCadence(now, EnumSet.noneOf(EventFlag.class), BigDecimal.valueOf(rpm));
        }
        if (rawReceiver != null) {
            rawReceiver.onNewRawCadenceData(now, EnumSet.noneOf(EventFlag.class), BigDecimal.valueOf(eventTime), revolutions);
        }
    }
}
