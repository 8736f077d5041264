package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusBikeSpdCadCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumSet;

/**
 * Stand-in (the ANT+ plugin library is not served): the bike speed sensor client. The receivers
 * turn wheel revolutions into speed (km/h) and distance (m) with their wheel circumference (m).
 */
public class AntPlusBikeSpeedDistancePcc extends AntPlusBikeSpdCadCommonPcc {

    public abstract static class CalculatedSpeedReceiver {
        final BigDecimal wheelCircumference;

        public CalculatedSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedSpeed);
    }

    public abstract static class CalculatedAccumulatedDistanceReceiver {
        final BigDecimal wheelCircumference;

        public CalculatedAccumulatedDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedAccumulatedDistance(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal calculatedAccumulatedDistance);
    }

    private CalculatedSpeedReceiver speedReceiver;
    private CalculatedAccumulatedDistanceReceiver distanceReceiver;
    private long revolutions;

    public static PccReleaseHandle<AntPlusBikeSpeedDistancePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, boolean isSpdCadCombinedSensor,
            IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold is ignored here, unlike the ANT+ plugin, which uses it to limit
        // the search to nearby sensors.
        return requestAccess(context, isSpdCadCombinedSensor ? DeviceType.BIKE_SPDCAD : DeviceType.BIKE_SPD,
                antDeviceNumber, new AntPlusBikeSpeedDistancePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedSpeedEvent(CalculatedSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeCalculatedAccumulatedDistanceEvent(CalculatedAccumulatedDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    /** The wheel turned the given revolutions in the given seconds (stand-in: called by tests). */
    public void sendRevolutions(long wheelRevolutions, double seconds) {
        revolutions += wheelRevolutions;
        long now = System.currentTimeMillis();
        if (speedReceiver != null && seconds > 0) {
            BigDecimal metres = speedReceiver.wheelCircumference.multiply(BigDecimal.valueOf(wheelRevolutions));
            BigDecimal kmh = metres.multiply(BigDecimal.valueOf(3.6)).divide(BigDecimal.valueOf(seconds), 3, RoundingMode.HALF_UP);
            speedReceiver.onNewCalculatedSpeed(now, EnumSet.noneOf(EventFlag.class), kmh);
        }
        if (distanceReceiver != null) {
            distanceReceiver.onNewCalculatedAccumulatedDistance(now, EnumSet.noneOf(EventFlag.class),
                    distanceReceiver.wheelCircumference.multiply(BigDecimal.valueOf(revolutions)));
        }
    }
}
