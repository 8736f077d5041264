package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in (the ANT+ plugin library is not served): the bike power meter client, with the data
 * events the app subscribes to. A test makes the meter send power and cadence; the other pages are
 * subscribed but a power-only meter does not send them.
 */
public class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    public enum DataSource { POWER_ONLY_DATA, WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, CTF_DATA, INVALID_CTF_CAL_REQ, COAST_OR_STOP_DETECTED, UNRECOGNIZED }

    public enum AutoZeroStatus { NOT_SUPPORTED, OFF, ON, UNRECOGNIZED }

    public enum CalibrationId {
        GENERAL_CALIBRATION_REQUEST, GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CUSTOM_CALIBRATION_REQUEST,
        CUSTOM_CALIBRATION_RESPONSE, CUSTOM_CALIBRATION_UPDATE_REQUEST, CUSTOM_CALIBRATION_UPDATE_SUCCESS, CTF_ZERO_OFFSET,
        UNRECOGNIZED
    }

    public enum CrankLengthStatus { INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED }

    public static class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final byte[] manufacturerSpecificData;

        public CalibrationMessage(CalibrationId calibrationId, byte[] manufacturerSpecificData) {
            this.calibrationId = calibrationId;
            this.manufacturerSpecificData = manufacturerSpecificData;
        }
    }

    public static class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;

        public CrankParameters(CrankLengthStatus crankLengthStatus) {
            this.crankLengthStatus = crankLengthStatus;
        }

        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }
    }

    public interface ICalculatedPowerReceiver {
        void onNewCalculatedPower(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedPower);
    }

    public interface ICalculatedCrankCadenceReceiver {
        void onNewCalculatedCrankCadence(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedCrankCadence);
    }

    public interface ICalculatedTorqueReceiver {
        void onNewCalculatedTorque(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedTorque);
    }

    public abstract static class CalculatedWheelSpeedReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedWheelSpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelSpeed);
    }

    public abstract static class CalculatedWheelDistanceReceiver {
        public final BigDecimal wheelCircumference;

        public CalculatedWheelDistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onNewCalculatedWheelDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, DataSource dataSource, BigDecimal calculatedWheelDistance);
    }

    public interface IRawPowerOnlyDataReceiver {
        void onNewRawPowerOnlyData(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, int instantaneousPower, long accumulatedPower);
    }

    public interface IPedalPowerBalanceReceiver {
        void onNewPedalPowerBalance(long estTimestamp, EnumSet<EventFlag> eventFlags, boolean rightPedalIndicator, int pedalPowerPercentage);
    }

    public interface IRawWheelTorqueDataReceiver {
        void onNewRawWheelTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long wheelTorqueUpdateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque);
    }

    public interface IRawCrankTorqueDataReceiver {
        void onNewRawCrankTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long crankTorqueUpdateEventCount, long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque);
    }

    public interface ITorqueEffectivenessReceiver {
        void onNewTorqueEffectiveness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness);
    }

    public interface IPedalSmoothnessReceiver {
        void onNewPedalSmoothness(long estTimestamp, EnumSet<EventFlag> eventFlags, long powerOnlyUpdateEventCount, boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness);
    }

    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    public interface IAutoZeroStatusReceiver {
        void onNewAutoZeroStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AutoZeroStatus autoZeroStatus);
    }

    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    private ICalculatedPowerReceiver powerReceiver;
    private ICalculatedCrankCadenceReceiver cadenceReceiver;
    private IRawPowerOnlyDataReceiver rawPowerReceiver;
    private long events;
    private long accumulatedPower;

    public static PccReleaseHandle<AntPlusBikePowerPcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusBikePowerPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold is ignored here, unlike the ANT+ plugin, which uses it to limit
        // the search to nearby meters.
        return requestAccess(context, DeviceType.BIKE_POWER, antDeviceNumber, new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeCalculatedPowerEvent(ICalculatedPowerReceiver receiver) {
        powerReceiver = receiver;
    }

    public void subscribeCalculatedCrankCadenceEvent(ICalculatedCrankCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeRawPowerOnlyDataEvent(IRawPowerOnlyDataReceiver receiver) {
        rawPowerReceiver = receiver;
    }

    /**
     * This and every subscribe method below it ignore the receiver in this stub, so it never gets
     * an event; in the ANT+ plugin the receiver is registered and called when the meter sends that
     * data.
     */
    public void subscribeCalculatedTorqueEvent(ICalculatedTorqueReceiver receiver) {
    }

    public void subscribeCalculatedWheelSpeedEvent(CalculatedWheelSpeedReceiver receiver) {
    }

    public void subscribeCalculatedWheelDistanceEvent(CalculatedWheelDistanceReceiver receiver) {
    }

    public void subscribePedalPowerBalanceEvent(IPedalPowerBalanceReceiver receiver) {
    }

    public void subscribeRawWheelTorqueDataEvent(IRawWheelTorqueDataReceiver receiver) {
    }

    public void subscribeRawCrankTorqueDataEvent(IRawCrankTorqueDataReceiver receiver) {
    }

    public void subscribeTorqueEffectivenessEvent(ITorqueEffectivenessReceiver receiver) {
    }

    public void subscribePedalSmoothnessEvent(IPedalSmoothnessReceiver receiver) {
    }

    public void subscribeCalibrationMessageEvent(ICalibrationMessageReceiver receiver) {
    }

    public void subscribeAutoZeroStatusEvent(IAutoZeroStatusReceiver receiver) {
    }

    public void subscribeCrankParametersEvent(ICrankParametersReceiver receiver) {
    }

    /** The power-only meter sends an event with its power (W) and crank cadence (rpm) (stand-in: called by tests). */
    public void sendPower(int watts, int cadence) {
        events++;
        accumulatedPower += watts;
        long now = System.currentTimeMillis();
        EnumSet<EventFlag> none = EnumSet.noneOf(EventFlag.class);
        if (rawPowerReceiver != null) rawPowerReceiver.onNewRawPowerOnlyData(now, none, events, watts, accumulatedPower);
        if (powerReceiver != null) powerReceiver.onNewCalculatedPower(now, none, DataSource.POWER_ONLY_DATA, BigDecimal.valueOf(watts));
        if (cadenceReceiver != null) cadenceReceiver.onNewCalculatedCrankCadence(now, none, DataSource.POWER_ONLY_DATA, BigDecimal.valueOf(cadence));
    }
}
