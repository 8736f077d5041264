package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/** Stand-in (the ANT+ plugin library is not served): the stride-based speed and distance monitor (foot pod) client. */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousCadence);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal distance);
    }

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface ICalorieDataReceiver {
        void onNewCalorieData(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeCalories);
    }

    private IInstantaneousSpeedReceiver speedReceiver;
    private IInstantaneousCadenceReceiver cadenceReceiver;
    private IDistanceReceiver distanceReceiver;
    private IStrideCountReceiver strideReceiver;
    private ICalorieDataReceiver calorieReceiver;
    private double distance;
    private long strides;

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold is ignored here, unlike the ANT+ plugin, which uses it to limit
        // the search to nearby pods.
        return requestAccess(context, DeviceType.STRIDE_SDM, antDeviceNumber, new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideReceiver = receiver;
    }

    public void subscribeCalorieDataEvent(ICalorieDataReceiver receiver) {
        calorieReceiver = receiver;
    }

    /** The pod reports strides at the given speed (m/s) and cadence (strides/min) for the given seconds (stand-in: called by tests). */
    public void sendStrides(double speed, double cadence, double seconds) {
        distance += speed * seconds;
        strides += Math.round(cadence * seconds / 60);
        long now = System.currentTimeMillis();
        EnumSet<EventFlag> none = EnumSet.noneOf(EventFlag.class);
        if (speedReceiver != null) speedReceiver.onNewInstantaneousSpeed(now, none, BigDecimal.valueOf(speed));
        if (cadenceReceiver != null) cadenceReceiver.onNewInstantaneousCadence(now, none, BigDecimal.valueOf(cadence));
        if (distanceReceiver != null) distanceReceiver.onNewDistance(now, none, BigDecimal.valueOf(distance));
        if (strideReceiver != null) strideReceiver.onNewStrideCount(now, none, strides);
        // Calories are always 0 in this stub, whatever strides were sent.
        if (calorieReceiver != null) calorieReceiver.onNewCalorieData(now, none, 0);
    }
}
