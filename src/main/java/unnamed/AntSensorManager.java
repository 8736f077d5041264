/*
 * Connects to ANT+ heart rate, temperature, stride, bike cadence, bike speed-distance and bike
 * power sensors through the ANT+ plugin library, and passes their readings to a single
 * SensorListener. startSensor picks a start method by SensorType. Each start method closes the
 * previous handle for that sensor, stores offsets parsed from its extras strings, and calls
 * requestAccess with a result receiver and a state receiver held in fields. On SUCCESS a result
 * receiver stores the returned pcc, reports its device number and subscribes to its events, and
 * every event reaches the listener through app.runOnUiThread. Cumulative counters are rebased: the
 * first reading after a start is stored in a field that holds -1 until then, and later readings
 * are reported as the delta plus an offset from the extras.
 */
package unnamed;

import android.content.Intent;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusEnvironmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * All state lives in public instance fields of the one object that getInstance hands out. The
 * anonymous receivers below read and write these fields directly, so a start method and the
 * receivers it registers share the same offsets and baselines, and two sensors that use the same
 * field affect each other.
 */
public class AntSensorManager {
    /**
     * Set on the first getInstance call and never reset anywhere in this class.
     */
    public static AntSensorManager instance;

    /**
     * The single receiver of all output. Every notify path checks it for null, so events that
     * arrive while it is null are dropped, but any baseline those events would set is still set.
     */
    public SensorListener listener;
    /**
     * Offset added to the cadence revolution delta and to the stride count delta. It is set from
     * extras[2] by startCadenceSensors and startPodometerSensor, and whichever ran last decides
     * the value.
     */
    public long revolutions;
    /**
     * Offset added to the speed-distance accumulated distance delta and to the stride distance
     * delta. It is parsed from extras[1] by the same two start methods.
     */
    public float wheelCircumference;
    /**
     * These four offsets come from startPowerSensor's extras. The power receiver adds them to its
     * rebased counters and never changes them.
     */
    public long baseWheelTicks;
    public float baseDistance;
    public float baseCrankTorque;
    public long baseAccumulatedPower;
    /**
     * A pcc field is assigned only in the SUCCESS branch of the matching result receiver and set
     * to null by the matching state receiver on DEAD. isActive reads these fields, and the
     * subscribe methods call into them.
     */
    public AntPlusBikeCadencePcc cadencePcc;
    /**
     * Each handle is returned by requestAccess. A start method closes the old handle before it
     * requests again, and releaseAll closes all of them.
     */
    public PccReleaseHandle<AntPlusBikeCadencePcc> cadenceHandle;
    public AntPlusBikeSpeedDistancePcc speedCadencePcc;
    public PccReleaseHandle<AntPlusBikeSpeedDistancePcc> speedCadenceHandle;
    public PccReleaseHandle<AntPlusEnvironmentPcc> temperatureHandle;
    public AntPlusStrideSdmPcc podometerPcc;
    public PccReleaseHandle<AntPlusStrideSdmPcc> podometerHandle;
    public AntPlusBikePowerPcc powerPcc;
    public PccReleaseHandle<AntPlusBikePowerPcc> powerHandle;
    public AntPlusHeartRatePcc heartRatePcc;
    public PccReleaseHandle<AntPlusHeartRatePcc> heartRateHandle;
    /**
     * The value -1 marks a baseline that has not been taken yet. podometerBaseTime serves both the
     * cadence revolution count and the stride count. podometerBaseDistance serves both the
     * speed-distance accumulated distance and the stride distance. So the first such reading after
     * a start sets the zero point for both receivers.
     */
    public long podometerBaseTime = -1L;
    public float podometerBaseDistance = -1.0f;
    /**
     * These are the power baselines. startPowerSensor resets them to -1, and the first matching
     * power event after that sets each one.
     */
    public long powerBaseWheelTicks = -1L;
    public float powerBaseDistance = -1.0f;
    public float powerBaseCrankTorque = -1.0f;
    public long powerBaseAccumulatedPower = -1L;
    public AntPlusEnvironmentPcc temperatureSensor = null;
    /**
     * Default used until startCadenceSensors or startPowerSensor replaces it from the extras. It
     * is passed to the wheel speed and distance receivers at the moment they subscribe.
     */
    public BigDecimal wheelSize = new BigDecimal(2.095);

    /**
     * Creates the shared manager on first use. The aplicacion argument is used only on that first
     * call; later calls return the existing object whatever they pass.
     */
    public static AntSensorManager getInstance(Aplicacion aplicacion) {
        if (instance == null)
            instance = new AntSensorManager(aplicacion);
        return instance;
    }

    /**
     * Maps a sensor type to its pcc field. BIKE_CAD_VELO and BIKE_VELOCIDAD both read
     * speedCadencePcc, so a combined sensor counts as active only after its speed-distance channel
     * has connected, and it then counts for both types.
     */
    public boolean isActive(SensorType tipo) {
        AntPluginPcc pcc;
        switch (tipo) {
            case PULSOMETRO:
                pcc = this.heartRatePcc;
                break;
            case BIKE_CADENCIA:
                pcc = this.cadencePcc;
                break;
            case BIKE_CAD_VELO:
                pcc = this.speedCadencePcc;
                break;
            case BIKE_POWER:
                pcc = this.powerPcc;
                break;
            case BIKE_VELOCIDAD:
                pcc = this.speedCadencePcc;
                break;
            case PODOMETRO:
                pcc = this.podometerPcc;
                break;
            case TEMPERATURA:
                pcc = this.temperatureSensor;
                break;
            default:
                pcc = null;
                break;
        }
        // A null field means the sensor has not connected since start, or it was cleared after a
        // DEAD state.
        if (pcc == null) {
            return false;
        }
        // Only PROCESSING_REQUEST, SEARCHING and TRACKING count as active. Any other state the
        // plugin reports returns false.
        switch (pcc.getCurrentDeviceState()) {
            case PROCESSING_REQUEST:
            case SEARCHING:
            case TRACKING:
                return true;
            default:
                return false;
        }
    }

    /**
     * This result receiver is passed to AntPlusBikePowerPcc.requestAccess. Each failure result
     * goes to the listener as the SensorError of the same name, and a result not listed becomes
     * UNRECOGNIZED.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> powerListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() {
        @Override
        public void onResultReceived(AntPlusBikePowerPcc pcc, RequestAccessResult state, DeviceState newDeviceState) {
            // newDeviceState is not read here. Later state changes arrive through
            // powerStateListener instead.
            switch (state) {
                case SUCCESS:
                    // The assignment has to come before subscribeEvents, because every subscribe
                    // call there goes through powerPcc.
                    powerPcc = pcc;
                    if (listener != null) {
                        listener.onDeviceId(powerPcc.getAntDeviceNumber());
                    }
                    subscribeEvents();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    // The dialog opens even when no listener is set. It names the missing
                    // dependency and package as AntPluginPcc reports them.
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        // Registers every power event this class handles. Each callback forwards to an on method,
        // which hands one or two values to app.runOnUiThread. The notify method then fills one
        // slot of onDataUpdate and sets -1 in all the others.
        public final void subscribeEvents() {
            powerPcc.subscribeCalculatedPowerEvent((localTimestamp, flags, dataSource, value) -> onPowerData(localTimestamp, flags, dataSource, value));
            powerPcc.subscribeCalculatedCrankCadenceEvent((localTimestamp, flags, dataSource, value) -> onCadenceData(localTimestamp, flags, dataSource, value));
            powerPcc.subscribeCalculatedTorqueEvent((localTimestamp, flags, dataSource, value) -> onCalculatedTorque(localTimestamp, flags, dataSource, value));
            // The wheel circumference argument is the wheelSize object as it stands at
            // subscription. A later start method assigns a new BigDecimal to the field and does
            // not change the one already given to this receiver.
            powerPcc.subscribeCalculatedWheelSpeedEvent(new AntPlusBikePowerPcc.CalculatedWheelSpeedReceiver(wheelSize) {
                @Override
                public void onNewCalculatedWheelSpeed(long localTimestamp, EnumSet<EventFlag> flags, AntPlusBikePowerPcc.DataSource dataSource,
                              BigDecimal value) {
                    app.runOnUiThread(() -> notifySpeedKmh(value));
                }

                private void notifySpeedKmh(BigDecimal value) {
                    // For example, a reading of 36 from this receiver reaches the listener as 10
                    // in the wheel speed slot.
                    if (listener != null) {
                        // km/h to m/s
                        listener.onDataUpdate(-1f, -1f, -1f, value.floatValue() / 3.6f, -1f, -1f, -1L, -1L, -1, -1f, -1f, -1f, -1f);
                    }
                }
            });
            powerPcc.subscribeCalculatedWheelDistanceEvent(new AntPlusBikePowerPcc.CalculatedWheelDistanceReceiver(wheelSize) {
                @Override
                public void onNewCalculatedWheelDistance(long localTimestamp, EnumSet<EventFlag> flags, AntPlusBikePowerPcc.DataSource dataSource,
                              BigDecimal value) {
                    app.runOnUiThread(() -> notifyWheelDistance(value));
                }

                private void notifyWheelDistance(BigDecimal value) {
                    float valor = value.floatValue();
                    // The first distance reading becomes the baseline, so the listener first gets
                    // baseDistance and then baseDistance plus the growth. Readings of 12.5 and
                    // then 40.5 with baseDistance 100 report 100 and then 128.
                    if (powerBaseDistance < 0.0f) {
                        powerBaseDistance = valor;
                    }
                    valor -= powerBaseDistance;
                    if (listener != null) {
                        listener.onDataUpdate(-1f, -1f, -1f, -1f, valor + baseDistance, -1f, -1L, -1L, -1, -1f, -1f, -1f, -1f);
                    }
                }
            });
            // Only accumulatedPower from this event reaches the listener. instantaneousPower and
            // eventCount are not forwarded.
            powerPcc.subscribeRawPowerOnlyDataEvent((localTimestamp, flags, eventCount, instantaneousPower, accumulatedPower) -> onRawPowerOnlyData(localTimestamp, flags, eventCount, instantaneousPower, accumulatedPower));
            // rightPedalIndicator is not forwarded. Only the percentage reaches slot 9.
            powerPcc.subscribePedalPowerBalanceEvent((localTimestamp, flags, rightPedalIndicator, pedalPowerPercentage) -> onPedalPowerBalance(localTimestamp, flags, rightPedalIndicator, pedalPowerPercentage));
            // From the raw wheel torque event only accumulatedWheelTicks goes on, and from the raw
            // crank torque event only accumulatedCrankTorque. Periods, tick counts and event
            // counts stay here.
            powerPcc.subscribeRawWheelTorqueDataEvent((localTimestamp, flags, eventCount, accumulatedWheelTicks, accumulatedWheelPeriod, accumulatedWheelTorque) -> onRawWheelTorqueData(localTimestamp, flags, eventCount, accumulatedWheelTicks, accumulatedWheelPeriod, accumulatedWheelTorque));
            powerPcc.subscribeRawCrankTorqueDataEvent((localTimestamp, flags, eventCount, accumulatedCrankTicks, accumulatedCrankPeriod, accumulatedCrankTorque) -> onRawCrankTorqueData(localTimestamp, flags, eventCount, accumulatedCrankTicks, accumulatedCrankPeriod, accumulatedCrankTorque));
            powerPcc.subscribeTorqueEffectivenessEvent((localTimestamp, flags, eventCount, leftTorqueEffectiveness, rightTorqueEffectiveness) -> onTorqueEffectiveness(localTimestamp, flags, eventCount, leftTorqueEffectiveness, rightTorqueEffectiveness));
            powerPcc.subscribePedalSmoothnessEvent((localTimestamp, flags, eventCount, separatePedalSmoothnessSupport, leftOrCombinedPedalSmoothness, rightPedalSmoothness) -> onPedalSmoothness(localTimestamp, flags, eventCount, separatePedalSmoothnessSupport, leftOrCombinedPedalSmoothness, rightPedalSmoothness));
            // Calibration, auto-zero and crank parameter events go to handleCalibration, logStatus
            // and logCrankParameters, and none of them reach the listener.
            powerPcc.subscribeCalibrationMessageEvent((localTimestamp, flags, calibrationMessage) -> onCalibrationData(localTimestamp, flags, calibrationMessage));
            powerPcc.subscribeAutoZeroStatusEvent((localTimestamp, flags, calibrationStatus) -> onCalibrationStatus(localTimestamp, flags, calibrationStatus));
            powerPcc.subscribeCrankParametersEvent((localTimestamp, flags, crankParameters) -> onCrankParameters(localTimestamp, flags, crankParameters));
            // From the battery event only batteryStatus goes to the listener, tagged BIKE_POWER.
            // Voltage, operating time and the battery counts stay here.
            powerPcc.subscribeBatteryStatusEvent((localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId) -> onPageData(localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId));
        }

        // Only the value argument is passed on. The timestamp, flags and data source are dropped.
        private void onPowerData(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal value) {
            app.runOnUiThread(() -> notifyPower(value));
        }

        private void onCadenceData(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal value) {
            app.runOnUiThread(() -> notifyCadence(value));
        }

        private void onCalculatedTorque(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.DataSource dataSource, BigDecimal value) {
            app.runOnUiThread(() -> notifyCalculatedTorque(value));
        }

        private void onRawPowerOnlyData(long localTimestamp, EnumSet flags, long eventCount, int instantaneousPower, long accumulatedPower) {
            app.runOnUiThread(() -> notifyAccumulatedPower(accumulatedPower));
        }

        private void onPedalPowerBalance(long localTimestamp, EnumSet flags, boolean rightPedalIndicator, int pedalPowerPercentage) {
            app.runOnUiThread(() -> notifyPedalPowerBalance(pedalPowerPercentage));
        }

        private void onRawWheelTorqueData(long localTimestamp, EnumSet flags, long eventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedWheelTorque) {
            app.runOnUiThread(() -> notifyWheelTicks(accumulatedWheelTicks));
        }

        private void onRawCrankTorqueData(long localTimestamp, EnumSet flags, long eventCount, long accumulatedCrankTicks, BigDecimal accumulatedCrankPeriod, BigDecimal accumulatedCrankTorque) {
            app.runOnUiThread(() -> notifyCrankTorque(accumulatedCrankTorque));
        }

        // Both effectiveness values go out in the same call, so slots 10 and 11 always arrive
        // together.
        private void onTorqueEffectiveness(long localTimestamp, EnumSet flags, long eventCount, BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness) {
            app.runOnUiThread(() -> notifyTorqueEffectiveness(leftTorqueEffectiveness, rightTorqueEffectiveness));
        }

        private void onPedalSmoothness(long localTimestamp, EnumSet flags, long eventCount, boolean separatePedalSmoothnessSupport, BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness) {
            app.runOnUiThread(() -> notifyPedalSmoothness(leftOrCombinedPedalSmoothness, rightPedalSmoothness));
        }

        private void onCalibrationData(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
            app.runOnUiThread(() -> handleCalibration(calibrationMessage));
        }

        private void onCalibrationStatus(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.AutoZeroStatus calibrationStatus) {
            app.runOnUiThread(() -> logStatus(calibrationStatus));
        }

        private void onCrankParameters(long localTimestamp, EnumSet flags, AntPlusBikePowerPcc.CrankParameters crankParameters) {
            app.runOnUiThread(() -> logCrankParameters(crankParameters));
        }

        private void onPageData(long localTimestamp, EnumSet flags, long operatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus, int timeResolution, int batteryCount, int batteryId) {
            app.runOnUiThread(() -> notifyDataPage(batteryStatus));
        }

        // Power, crank cadence and calculated torque pass straight through as float, with no
        // baseline and no unit change.
        private void notifyPower(BigDecimal value) {
            if (listener != null) {
                listener.onDataUpdate(value.floatValue(), -1f, -1f, -1f, -1f, -1f, -1L, -1L, -1, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyCadence(BigDecimal value) {
            if (listener != null) {
                listener.onDataUpdate(-1f, value.floatValue(), -1f, -1f, -1f, -1f, -1L, -1L, -1, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyCalculatedTorque(BigDecimal value) {
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, value.floatValue(), -1f, -1f, -1f, -1L, -1L, -1, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyAccumulatedPower(long accumulatedPower) {
            // This receives the accumulated power of onRawPowerOnlyData. For example, values of 40
            // and then 55 with baseAccumulatedPower 1000 report 1000 first and then 1015.
            if (powerBaseAccumulatedPower < 0L) {
                powerBaseAccumulatedPower = accumulatedPower;
            }
            // The baseline stays fixed for the rest of the session. Only startPowerSensor sets it
            // back to -1.
            accumulatedPower -= powerBaseAccumulatedPower;
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, -1f, -1L, baseAccumulatedPower + accumulatedPower, -1, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyPedalPowerBalance(int pedalPowerPercentage) {
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, -1f, -1L, -1L, pedalPowerPercentage, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyTorqueEffectiveness(BigDecimal leftTorqueEffectiveness, BigDecimal rightTorqueEffectiveness) {
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, -1f, -1L, -1L, -1, leftTorqueEffectiveness.floatValue(), rightTorqueEffectiveness.floatValue(), -1f, -1f);
            }
        }

        private void notifyCrankTorque(BigDecimal value) {
            float valor = value.floatValue();
            // Readings of 300 and then 345 with baseCrankTorque 20 report 20 and then 65. The
            // float sentinel check works because -1.0f is below any baseline a real first reading
            // sets.
            if (powerBaseCrankTorque < 0.0f) {
                powerBaseCrankTorque = valor;
            }
            valor -= powerBaseCrankTorque;
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, valor + baseCrankTorque, -1L, -1L, -1, -1f, -1f, -1f, -1f);
            }
        }

        private void notifyPedalSmoothness(BigDecimal leftOrCombinedPedalSmoothness, BigDecimal rightPedalSmoothness) {
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, -1f, -1L, -1L, -1, -1f, -1f, leftOrCombinedPedalSmoothness.floatValue(), rightPedalSmoothness.floatValue());
            }
        }

        private void notifyDataPage(BatteryStatus batteryStatus) {
            if (listener != null) {
                listener.onPage(SensorType.BIKE_POWER, batteryStatus);
            }
        }

        private void notifyWheelTicks(long accumulatedWheelTicks) {
            // This takes the wheel ticks from onRawWheelTorqueData. For example, counts of 200 and
            // then 260 with baseWheelTicks 50 report 50 first and then 110.
            if (powerBaseWheelTicks < 0L) {
                powerBaseWheelTicks = accumulatedWheelTicks;
            }
            // As with the other rebased counters, a value smaller than the baseline gives a
            // negative delta, and the code does not clamp it.
            accumulatedWheelTicks -= powerBaseWheelTicks;
            if (listener != null) {
                listener.onDataUpdate(-1f, -1f, -1f, -1f, -1f, -1f, baseWheelTicks + accumulatedWheelTicks, -1L, -1, -1f, -1f, -1f, -1f);
            }
        }

        // Only the two custom calibration ids and UNRECOGNIZED have cases. Any other calibration
        // id matches none of them and does nothing.
        private void handleCalibration(AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
            String datos;
            switch (calibrationMessage.calibrationId) {
                case CUSTOM_CALIBRATION_RESPONSE:
                case CUSTOM_CALIBRATION_UPDATE_SUCCESS:
                    byte[] data = calibrationMessage.manufacturerSpecificData;
                    int size = data.length;
                    datos = "";
                    for (int index = 0; index < size; index++) {
                        byte b = data[index];
                        datos += "[" + b + "]";
                    }
                    break;
                case UNRECOGNIZED:
                    // For UNRECOGNIZED a short toast is shown, with app as the context. No
                    // listener call is made for calibration messages.
                    Toast.makeText(app, "Failed: UNRECOGNIZED. PluginLib Upgrade Required?",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        public static void logStatus(AntPlusBikePowerPcc.AutoZeroStatus status) {
            switch (status) {
                case NOT_SUPPORTED:
                case ON:
                case OFF:
                    status.toString();
                    break;
            }
        }

        public static void logCrankParameters(AntPlusBikePowerPcc.CrankParameters crankParameters) {
            crankParameters.getCrankLengthStatus().ordinal();
        }
    };

    /**
     * This is the state receiver for the power channel, and only DEAD has an effect. It reports
     * SensorError.DEAD and clears powerPcc, so isActive(BIKE_POWER) returns false. powerHandle
     * keeps its reference and is closed by the next startPowerSensor or by releaseAll.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver powerStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                powerPcc = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            // The state change goes through app.runOnUiThread, the same path the data events use.
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };

    /**
     * Does the same DEAD handling as the power state receiver, but clears heartRatePcc.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver heartRateStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                heartRatePcc = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };

    /**
     * Does the same DEAD handling, but clears podometerPcc.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver podometerStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                podometerPcc = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };

    /**
     * Maps results the same way as powerListener. On SUCCESS it stores heartRatePcc before
     * subscribePages, which calls into that field.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
        @Override
        public void onResultReceived(AntPlusHeartRatePcc sampling, RequestAccessResult state, DeviceState newDeviceState) {
            switch (state) {
                case SUCCESS:
                    heartRatePcc = sampling;
                    if (listener != null) {
                        listener.onDeviceId(heartRatePcc.getAntDeviceNumber());
                    }
                    subscribePages();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        public void subscribePages() {
            // Only heart rate data is subscribed. This sensor sends no battery page, so onPage is
            // never called for PULSOMETRO.
            heartRatePcc.subscribeHeartRateDataEvent((localTimestamp, flags, heartRate, heartBeatCount, heartBeatEventTime, dataState) -> onHeartRatePage(localTimestamp, flags, heartRate, heartBeatCount, heartBeatEventTime, dataState));
        }

        // Both bounds are exclusive: 0 and 250 are dropped, and 1 and 249 pass. Beat count, beat
        // event time and data state are not forwarded.
        private void onHeartRatePage(long localTimestamp, EnumSet flags, int heartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
            // implausible readings are dropped
            if (heartRate > 0 && heartRate < 250) {
                app.runOnUiThread(() -> notifyHeartRate(heartRate));
            }
        }

        private void notifyHeartRate(int heartRate) {
            if (listener != null) {
                listener.onHeartRate(heartRate);
            }
        }
    };

    /**
     * Does the same DEAD handling, but clears speedCadencePcc. That field serves both
     * BIKE_VELOCIDAD and BIKE_CAD_VELO in isActive.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver speedCadenceStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                speedCadencePcc = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };
    /**
     * Does the same DEAD handling, but clears temperatureSensor.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver temperatureStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                temperatureSensor = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };

    /**
     * Does the same DEAD handling, but clears cadencePcc. A speed-distance channel opened for a
     * combined sensor has its own state receiver, and this one does not touch it.
     */
    public final AntPluginPcc.IDeviceStateChangeReceiver cadenceStateListener = new AntPluginPcc.IDeviceStateChangeReceiver() {
        private void handleState(DeviceState deviceState) {
            if (deviceState == DeviceState.DEAD) {
                if (listener != null) {
                    listener.onError(SensorError.DEAD);
                }
                cadencePcc = null;
            }
        }

        @Override
        public void onDeviceStateChange(DeviceState deviceState) {
            app.runOnUiThread(() -> handleState(deviceState));
        }
    };
    /**
     * Maps results the same way as the other result receivers. On SUCCESS it stores
     * temperatureSensor before subscribing to temperature and battery events.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc> temperatureListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusEnvironmentPcc>() {
        @Override
        public void onResultReceived(AntPlusEnvironmentPcc temperature, RequestAccessResult state, DeviceState newDeviceState) {
            switch (state) {
                case SUCCESS:
                    temperatureSensor = temperature;
                    if (listener != null) {
                        listener.onDeviceId(temperatureSensor.getAntDeviceNumber());
                    }
                    subscribePages();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        public final void subscribePages() {
            temperatureSensor.subscribeTemperatureDataEvent((localTimestamp, flags, value, eventCount, lowLast24Hours, highLast24Hours) -> onTemperatureData(localTimestamp, flags, value, eventCount, lowLast24Hours, highLast24Hours));
            temperatureSensor.subscribeBatteryStatusEvent((localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId) -> onTemperaturePage(localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId));
        }

        // Only the current value is forwarded. The event count and the 24-hour low and high are
        // dropped.
        private void onTemperatureData(long localTimestamp, EnumSet flags, BigDecimal value, long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours) {
            app.runOnUiThread(() -> notifyTemperature(value));
        }

        private void onTemperaturePage(long localTimestamp, EnumSet flags, long operatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus, int timeResolution, int batteryCount, int batteryId) {
            app.runOnUiThread(() -> notifyTemperaturePage(batteryStatus));
        }

        private void notifyTemperature(BigDecimal value) {
            if (listener != null) {
                listener.onTemperature(value.floatValue());
            }
        }

        // Battery pages from this sensor are tagged TEMPERATURA.
        private void notifyTemperaturePage(BatteryStatus batteryStatus) {
            if (listener != null) {
                listener.onPage(SensorType.TEMPERATURA, batteryStatus);
            }
        }
    };
    /**
     * This result receiver for AntPlusBikeSpeedDistancePcc serves two paths: the direct speed-only
     * start, and the cadence receiver when a combined sensor connects. On either path SUCCESS
     * overwrites speedCadencePcc.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedCadenceListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc pcc, RequestAccessResult state, DeviceState newDeviceState) {
            switch (state) {
                case SUCCESS:
                    speedCadencePcc = pcc;
                    if (listener != null) {
                        listener.onDeviceId(speedCadencePcc.getAntDeviceNumber());
                    }
                    subscribePages();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        // Subscribes to speed, accumulated distance and battery status. Both calculated receivers
        // take wheelSize as it is at this moment.
        public final void subscribePages() {
            speedCadencePcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(wheelSize) {
                private void notifySpeed(BigDecimal value) {
                    if (listener != null) {
                        listener.onWheelUpdate(-1f, value.floatValue(), -1f, -1L);
                    }
                }

                // The speed from this receiver goes to slot 2 of onWheelUpdate, not slot 1.
                @Override
                public void onNewCalculatedSpeed(long localTimestamp, EnumSet<EventFlag> flags, BigDecimal value) {
                    app.runOnUiThread(() -> notifySpeed(value));
                }
            });
            speedCadencePcc.subscribeCalculatedAccumulatedDistanceEvent(new AntPlusBikeSpeedDistancePcc.CalculatedAccumulatedDistanceReceiver(wheelSize) {
                private void notifyAccumulatedDistance(BigDecimal value) {
                    float distance = value.floatValue();
                    // podometerBaseDistance is shared with the stride receiver. Readings of 1000
                    // and then 1250 with wheelCircumference 500 report 500 and then 750.
                    if (podometerBaseDistance < 0) {
                        podometerBaseDistance = distance;
                    }
                    distance -= podometerBaseDistance;
                    if (listener != null) {
                        listener.onWheelUpdate(-1f, -1f, distance + wheelCircumference, -1L);
                    }
                }

                @Override
                public void onNewCalculatedAccumulatedDistance(long localTimestamp, EnumSet<EventFlag> flags, BigDecimal value) {
                    app.runOnUiThread(() -> notifyAccumulatedDistance(value));
                }
            });
            speedCadencePcc.subscribeBatteryStatusEvent((localTimestamp, flags, batteryVoltage, batteryStatus) -> onPageData(localTimestamp, flags, batteryVoltage, batteryStatus));
        }

        private void onPageData(long localTimestamp, EnumSet flags, BigDecimal batteryVoltage, BatteryStatus batteryStatus) {
            app.runOnUiThread(() -> notifyDataPage(batteryStatus));
        }

        // Battery pages are tagged BIKE_VELOCIDAD even when this channel was opened for a combined
        // sensor.
        private void notifyDataPage(BatteryStatus batteryStatus) {
            if (listener != null) {
                listener.onPage(SensorType.BIKE_VELOCIDAD, batteryStatus);
            }
        }
    };
    /**
     * This result receiver is for AntPlusBikeCadencePcc. On SUCCESS it stores cadencePcc first,
     * because subscribePages reads that field, including for the combined-sensor check.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
        @Override
        public void onResultReceived(AntPlusBikeCadencePcc pcc, RequestAccessResult state, DeviceState newDeviceState) {
            switch (state) {
                case SUCCESS:
                    cadencePcc = pcc;
                    if (listener != null) {
                        listener.onDeviceId(cadencePcc.getAntDeviceNumber());
                    }
                    subscribePages();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        public final void subscribePages() {
            // a combined sensor also gets the speed channel opened
            if (cadencePcc.isSpeedAndCadenceCombinedSensor()) {
                // Closing first keeps at most one speed-distance handle. The new request uses the
                // cadence sensor's own device number, and its result arrives in
                // speedCadenceListener, which then subscribes the speed and distance events.
                if (speedCadenceHandle != null)
                    speedCadenceHandle.close();
                speedCadenceHandle = AntPlusBikeSpeedDistancePcc.requestAccess(app, cadencePcc.getAntDeviceNumber(), 0,
                        true, speedCadenceListener, speedCadenceStateListener);
            }
            // Calculated cadence fills slot 1 of onWheelUpdate and the rebased revolution count
            // fills slot 4. Battery status goes to onPage as BIKE_CADENCIA.
            cadencePcc.subscribeCalculatedCadenceEvent((localTimestamp, flags, calculatedCadence) -> onCalculatedCadence(localTimestamp, flags, calculatedCadence));
            cadencePcc.subscribeRawCadenceDataEvent((localTimestamp, flags, timestampOfLastEvent, cumulativeRevolutions) -> onRawCadenceData(localTimestamp, flags, timestampOfLastEvent, cumulativeRevolutions));
            cadencePcc.subscribeBatteryStatusEvent((localTimestamp, flags, batteryVoltage, batteryStatus) -> onCadencePage(localTimestamp, flags, batteryVoltage, batteryStatus));
        }

        private void onCalculatedCadence(long localTimestamp, EnumSet flags, BigDecimal calculatedCadence) {
            app.runOnUiThread(() -> notifyCadence(calculatedCadence));
        }

        private void onRawCadenceData(long localTimestamp, EnumSet flags, BigDecimal timestampOfLastEvent, long cumulativeRevolutions) {
            app.runOnUiThread(() -> notifyRevolutions(cumulativeRevolutions));
        }

        private void onCadencePage(long localTimestamp, EnumSet flags, BigDecimal batteryVoltage, BatteryStatus batteryStatus) {
            app.runOnUiThread(() -> notifyDataPage(batteryStatus));
        }

        private void notifyCadence(BigDecimal value) {
            if (listener != null) {
                listener.onWheelUpdate(value.floatValue(), -1f, -1f, -1L);
            }
        }

        private void notifyRevolutions(long cumulativeRevolutions) {
            // podometerBaseTime is shared with the stride count receiver. Cumulative revolutions
            // of 80 and then 95 with revolutions 1000 report 1000 and then 1015.
            if (podometerBaseTime < 0) {
                podometerBaseTime = cumulativeRevolutions;
            }
            cumulativeRevolutions -= podometerBaseTime;
            if (listener != null) {
                listener.onWheelUpdate(-1f, -1f, -1f, revolutions + cumulativeRevolutions);
            }
        }

        private void notifyDataPage(BatteryStatus batteryStatus) {
            if (listener != null) {
                listener.onPage(SensorType.BIKE_CADENCIA, batteryStatus);
            }
        }
    };
    /**
     * This result receiver is for AntPlusStrideSdmPcc and uses the same result mapping. On SUCCESS
     * it stores podometerPcc and subscribes to speed, cadence, distance, stride count, battery and
     * calorie events.
     */
    public final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> podometerListener = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
        @Override
        public void onResultReceived(AntPlusStrideSdmPcc pcc, RequestAccessResult state, DeviceState newDeviceState) {
            switch (state) {
                case SUCCESS:
                    podometerPcc = pcc;
                    if (listener != null) {
                        listener.onDeviceId(podometerPcc.getAntDeviceNumber());
                    }
                    subscribePages();
                    return;
                case SEARCH_TIMEOUT:
                    if (listener != null) {
                        listener.onError(SensorError.SEARCH_TIMEOUT);
                        return;
                    }
                    return;
                case CHANNEL_NOT_AVAILABLE:
                    if (listener != null) {
                        listener.onError(SensorError.CHANNEL_NOT_AVAILABLE);
                        return;
                    }
                    return;
                case ADAPTER_NOT_DETECTED:
                    if (listener != null) {
                        listener.onError(SensorError.ADAPTER_NOT_DETECTED);
                        return;
                    }
                    return;
                case BAD_PARAMS:
                    if (listener != null) {
                        listener.onError(SensorError.BAD_PARAMS);
                        return;
                    }
                    return;
                case OTHER_FAILURE:
                    if (listener != null) {
                        listener.onError(SensorError.OTHER_FAILURE);
                        return;
                    }
                    return;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null) {
                        listener.onError(SensorError.DEPENDENCY_NOT_INSTALLED);
                    }
                    showDialog(AntPluginPcc.getMissingDependencyName(), AntPluginPcc.getMissingDependencyPackageName());
                    return;
                case USER_CANCELLED:
                    if (listener != null) {
                        listener.onError(SensorError.USER_CANCELLED);
                        return;
                    }
                    return;
                case UNRECOGNIZED:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
                default:
                    if (listener != null) {
                        listener.onError(SensorError.UNRECOGNIZED);
                        return;
                    }
                    return;
            }
        }

        public final void subscribePages() {
            podometerPcc.subscribeInstantaneousSpeedEvent((localTimestamp, flags, value) -> onStepSpeed(localTimestamp, flags, value));
            podometerPcc.subscribeInstantaneousCadenceEvent((localTimestamp, flags, value) -> onStepRate(localTimestamp, flags, value));
            podometerPcc.subscribeDistanceEvent((localTimestamp, flags, value) -> onDistanceUpdate(localTimestamp, flags, value));
            podometerPcc.subscribeStrideCountEvent((localTimestamp, flags, cumulativeStrides) -> onStrideCount(localTimestamp, flags, cumulativeStrides));
            podometerPcc.subscribeBatteryStatusEvent((localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId) -> onPageEvent(localTimestamp, flags, operatingTime, batteryVoltage, batteryStatus, timeResolution, batteryCount, batteryId));
            podometerPcc.subscribeCalorieDataEvent((localTimestamp, flags, cumulativeCalories) -> onCalorieData(localTimestamp, flags, cumulativeCalories));
        }

        // Step speed and step rate pass straight through, with no baseline.
        private void onStepSpeed(long localTimestamp, EnumSet flags, BigDecimal value) {
            app.runOnUiThread(() -> notifyStepSpeed(value));
        }

        private void onStepRate(long localTimestamp, EnumSet flags, BigDecimal value) {
            app.runOnUiThread(() -> notifyStepRate(value));
        }

        private void onDistanceUpdate(long localTimestamp, EnumSet flags, BigDecimal value) {
            app.runOnUiThread(() -> notifyDistanceDelta(value));
        }

        private void onStrideCount(long localTimestamp, EnumSet flags, long cumulativeStrides) {
            app.runOnUiThread(() -> notifyStrideCount(cumulativeStrides));
        }

        private void onPageEvent(long localTimestamp, EnumSet flags, long operatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus, int timeResolution, int batteryCount, int batteryId) {
            app.runOnUiThread(() -> notifyStepPage(batteryStatus));
        }

        private void onCalorieData(long localTimestamp, EnumSet flags, long cumulativeCalories) {
            app.runOnUiThread(() -> onIdle());
        }

        private void notifyStepSpeed(BigDecimal value) {
            float speed = value.floatValue();
            if (listener != null) {
                listener.onStepUpdate(speed, -1f, -1L, -1f);
            }
        }

        private void notifyStepRate(BigDecimal value) {
            float cadence = value.floatValue();
            if (listener != null) {
                listener.onStepUpdate(-1f, -1f, -1L, cadence);
            }
        }

        private void notifyDistanceDelta(BigDecimal value) {
            float distance = value.floatValue();
            // podometerBaseDistance is shared with the speed-distance receiver. Distance readings
            // of 20 and then 65 with wheelCircumference 300 report 300 and then 345.
            if (podometerBaseDistance < 0) {
                podometerBaseDistance = distance;
            }
            distance -= podometerBaseDistance;
            if (listener != null) {
                listener.onStepUpdate(-1f, distance + wheelCircumference, -1L, -1f);
            }
        }

        private void notifyStrideCount(long cumulativeStrides) {
            // podometerBaseTime is shared with the cadence revolution receiver. Stride counts of
            // 40 and then 52 with revolutions 10 report 10 and then 22.
            if (podometerBaseTime < 0) {
                podometerBaseTime = cumulativeStrides;
            }
            cumulativeStrides -= podometerBaseTime;
            if (listener != null) {
                listener.onStepUpdate(-1f, -1f, revolutions + cumulativeStrides, -1f);
            }
        }

        // Battery pages from the stride sensor are tagged PODOMETRO.
        private void notifyStepPage(BatteryStatus batteryStatus) {
            if (listener != null) {
                listener.onPage(SensorType.PODOMETRO, batteryStatus);
            }
        }

        public static void onIdle() {
        }
    };

    /**
     * Used as the Context for every requestAccess call, for the toast and for the dialog Intent,
     * and as the target of every runOnUiThread call.
     */
    public final Aplicacion app;

    /**
     * Only stores app. No sensor is contacted until a start method runs.
     */
    public AntSensorManager(Aplicacion aplicacion) {
        this.app = aplicacion;
    }

    /**
     * Opens ActivityDialog with the missing service name under "servicio", its package under
     * "package" and the value 0 under "dialogo". Android requires FLAG_ACTIVITY_NEW_TASK when
     * startActivity is called from a context that is not an Activity.
     */
    public final void showDialog(String servicio, String packageName) {
        Intent dialog = new Intent(app, ActivityDialog.class);
        dialog.putExtra("servicio", servicio);
        dialog.putExtra("package", packageName);
        dialog.putExtra("dialogo", 0);
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(dialog);
    }

    /**
     * The extras layout is [0] device number, [1] wheelCircumference, [2] revolutions and [3]
     * wheel size. The old handles are closed before parsing, so a malformed number throws
     * NumberFormatException after they are closed. Fewer than four entries throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void startCadenceSensors(boolean isBike, boolean isBlue, String[] extras) {
        if (isBike && cadenceHandle != null)
            cadenceHandle.close();

        if (isBlue && speedCadenceHandle != null)
            speedCadenceHandle.close();

        int antDeviceNr = Integer.parseInt(extras[0]);
        this.revolutions = Integer.parseInt(extras[2]);
        this.wheelCircumference = Float.parseFloat(extras[1]);
        // Resetting the shared baselines makes the next cadence, distance or stride reading the
        // new zero point, whichever receiver gets its reading first.
        this.podometerBaseTime = -1L;
        this.podometerBaseDistance = -1.0f;

        // new BigDecimal(float) widens the float to double and keeps its exact binary value, so
        // the decimal text from the extras may not come back digit for digit.
        this.wheelSize = new BigDecimal(Float.parseFloat(extras[3]));

        // Only cadence sensors go through AntPlusBikeCadencePcc. A speed-only sensor is opened directly as
        // AntPlusBikeSpeedDistancePcc. In the else branch isBike is false, so the flag passed there is always
        // false.
        if (isBike)
            this.cadenceHandle = AntPlusBikeCadencePcc.requestAccess(this.app, antDeviceNr, 0, isBike && isBlue, this.cadenceListener, cadenceStateListener);
        else
            this.speedCadenceHandle = AntPlusBikeSpeedDistancePcc.requestAccess(this.app, antDeviceNr, 0, isBike && isBlue, this.speedCadenceListener, speedCadenceStateListener);
    }

    /**
     * If an entry is malformed, NumberFormatException is thrown after the old handle has been
     * closed and the baselines reset. Fewer than six entries throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void startPowerSensor(String[] extras) {
        if (powerHandle != null)
            powerHandle.close();
        int antDeviceNr = Integer.parseInt(extras[0]);

        this.powerBaseWheelTicks = -1L;
        this.powerBaseDistance = -1.0f;
        this.powerBaseCrankTorque = -1.0f;
        this.powerBaseAccumulatedPower = -1L;
        // The extras layout is [0] device number, [1] baseWheelTicks as a long, [2] baseDistance,
        // [3] baseCrankTorque, [4] baseAccumulatedPower as a long and [5] wheel size as a float.
        // All four power baselines are reset first, so the first readings of the new session set
        // them again.
        this.baseWheelTicks = Long.parseLong(extras[1]);

        this.baseDistance = Float.parseFloat(extras[2]);
        this.baseCrankTorque = Float.parseFloat(extras[3]);
        this.baseAccumulatedPower = Long.parseLong(extras[4]);
        this.wheelSize = new BigDecimal(Float.parseFloat(extras[5]));

        // This request has no combined-sensor flag. Its result goes to powerListener and its state
        // changes to powerStateListener.
        this.powerHandle = AntPlusBikePowerPcc.requestAccess(app, antDeviceNr, 0, powerListener, powerStateListener);
    }

    /**
     * Only extras[0] is read here. Any further entries are ignored.
     */
    public final void startHeartRateSensor(String[] extras) {
        if (heartRateHandle != null)
            heartRateHandle.close();

        int antDeviceNr = Integer.parseInt(extras[0]);

        this.heartRateHandle = AntPlusHeartRatePcc.requestAccess(app, antDeviceNr, 0, heartRateListener, heartRateStateListener);
    }

    /**
     * The first three extras have the same layout as in startCadenceSensors, and wheelSize is not
     * touched. Because revolutions, wheelCircumference and the two baselines are shared, this call
     * also changes the offsets and zero points of a cadence or speed-distance channel that is
     * running.
     */
    public final void startPodometerSensor(String[] extras) {
        if (podometerHandle != null)
            podometerHandle.close();

        int antDeviceNr = Integer.parseInt(extras[0]);
        this.revolutions = Integer.parseInt(extras[2]);
        this.wheelCircumference = Float.parseFloat(extras[1]);
        this.podometerBaseTime = -1L;
        this.podometerBaseDistance = -1.0f;

        this.podometerHandle = AntPlusStrideSdmPcc.requestAccess(this.app, antDeviceNr, 0, podometerListener, podometerStateListener);
    }

    /**
     * Only extras[0] is read here, and there are no offsets or baselines for temperature.
     */
    public final void startTemperatureSensor(String[] extras) {
        if (temperatureHandle != null)
            temperatureHandle.close();

        int antDeviceNr = Integer.parseInt(extras[0]);

        this.temperatureHandle = AntPlusEnvironmentPcc.requestAccess(this.app, antDeviceNr, 0, temperatureListener, temperatureStateListener);
    }

    /**
     * Every SensorType value has a case, and the method always returns true. Access failures
     * arrive later through listener.onError, and parse failures throw out of the start method.
     */
    public boolean startSensor(SensorType type, String[] extras) {
        switch (type) {
            case PULSOMETRO:
                startHeartRateSensor(extras);
                break;
            case TEMPERATURA:
                startTemperatureSensor(extras);
                break;
            case PODOMETRO:
                startPodometerSensor(extras);
                break;
            case BIKE_CADENCIA:
                // The two flags choose which handles are closed and which plugin is requested.
                // (true, false) opens cadence only. (false, true) opens speed-distance directly.
                // (true, true) opens cadence with the combined flag set, and the cadence receiver
                // then opens speed-distance too if the sensor reports itself combined.
                startCadenceSensors(true, false, extras);
                break;
            case BIKE_VELOCIDAD:
                startCadenceSensors(false, true, extras);
                break;
            case BIKE_CAD_VELO:
                startCadenceSensors(true, true, extras);
                break;
            case BIKE_POWER:
                startPowerSensor(extras);
                break;
        }
        return true;
    }

    /**
     * Closes every handle that is not null. The handle and pcc fields keep their references, so
     * afterwards isActive depends on the state those objects report.
     */
    public void releaseAll() {
        if (heartRateHandle != null)
            heartRateHandle.close();

        if (cadenceHandle != null)
            cadenceHandle.close();

        if (speedCadenceHandle != null)
            speedCadenceHandle.close();

        if (powerHandle != null)
            powerHandle.close();

        if (podometerHandle != null)
            podometerHandle.close();

        if (temperatureHandle != null)
            temperatureHandle.close();
    }

    /**
     * Replaces the single listener. Set it before a start method so the onDeviceId call from a
     * SUCCESS result is not dropped. Passing null stops all output but still lets baselines be
     * taken.
     */
    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    /**
     * Data, page and DEAD callbacks arrive through app.runOnUiThread. onDeviceId and the
     * access-failure onError calls are made directly inside onResultReceived.
     */
    public interface SensorListener {
        /**
         * Receives access failures named after the RequestAccessResult, plus DEAD from any state
         * receiver. No sensor type is passed with the error.
         */
        void onError(SensorError error);
        /**
         * The sensor tags used are BIKE_POWER, TEMPERATURA, BIKE_VELOCIDAD, BIKE_CADENCIA and
         * PODOMETRO.
         */
        void onPage(SensorType sensor, BatteryStatus batteryStatus);
        /**
         * Carries the ANT device number of the pcc that just connected, with no sensor type.
         */
        void onDeviceId(int id);
        void onHeartRate(int rate);
        /**
         * Uses the same -1 convention as onDataUpdate. The cadence receiver fills slot 1 and slot
         * 4, which is revolutions plus the revolution delta. The speed-distance receiver fills
         * slot 2 with speed and slot 3 with the distance delta plus wheelCircumference.
         */
        void onWheelUpdate(float cadence, float speed, float distance, long revolutions);
        /**
         * Podometer receivers fill these by position: slot 1 gets step speed and slot 2
         * distance plus wheelCircumference. Slot 3 gets the step count plus revolutions and slot 4
         * the step rate. Unused slots hold -1.
         */
        void onStepUpdate(float speed, float distance, long strides, float cadence);
        /**
         * Receives the current value from the environment sensor's temperature event, unchanged
         * except for the conversion to float.
         */
        void onTemperature(float celsius);
        /**
         * In every call exactly one slot carries a value and all the others hold -1. Listeners
         * must read -1 as "no value in this call", not as a real reading. The power receiver fills
         * the slots by position. Slot 1 gets power, 2 crank cadence, 3 torque, 4 wheel speed
         * divided by 3.6 and 5 wheel distance plus baseDistance. Slot 6 gets the crank torque plus
         * baseCrankTorque, 7 baseWheelTicks plus a wheel tick delta and 8 baseAccumulatedPower
         * plus an accumulated power delta. Slot 9 gets the pedal power balance, 10 and 11 the
         * torque effectiveness pair and 12 and 13 the pedal smoothness pair.
         */
        void onDataUpdate(float power, float crankCadence, float torque, float wheelSpeed, float wheelDistance, float crankTorque, long wheelTicks, long accumulatedPower, int pedalPowerPercentage, float leftTorqueEffectiveness, float rightTorqueEffectiveness, float leftOrCombinedPedalSmoothness, float rightPedalSmoothness);
    }

    /**
     * Each value selects one start method in startSensor and one pcc field in isActive. getAll
     * returns a new array in declaration order on every call.
     */
    public enum SensorType {
        PULSOMETRO, TEMPERATURA, PODOMETRO, BIKE_CADENCIA, BIKE_VELOCIDAD, BIKE_CAD_VELO, BIKE_POWER;

        public static SensorType[] getAll() {
            return new SensorType[]{PULSOMETRO, TEMPERATURA, PODOMETRO, BIKE_CADENCIA, BIKE_VELOCIDAD, BIKE_CAD_VELO, BIKE_POWER};
        }
    }

    /**
     * The first eight values carry the names of the RequestAccessResult cases handled by the
     * result receivers. DEAD comes only from the state receivers.
     */
    public enum SensorError {
        CHANNEL_NOT_AVAILABLE, SEARCH_TIMEOUT, ADAPTER_NOT_DETECTED, BAD_PARAMS, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED, USER_CANCELLED, UNRECOGNIZED, DEAD;

        public static SensorError[] getAll() {
            return new SensorError[]{
                    CHANNEL_NOT_AVAILABLE,
                    SEARCH_TIMEOUT,
                    ADAPTER_NOT_DETECTED,
                    BAD_PARAMS,
                    OTHER_FAILURE,
                    DEPENDENCY_NOT_INSTALLED,
                    USER_CANCELLED,
                    UNRECOGNIZED,
                    DEAD
            };
        }
    }
}
