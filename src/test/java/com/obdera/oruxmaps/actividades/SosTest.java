/*
 * Tests the SOS alarm screen. alarmSetUp starts the app and places a proxy SMS service in
 * TelephonyManager's static fields so the shadow SmsManager can send. It also writes the alarm's
 * phone, message and sensor choice into the current profile, starts recording and delivers one GPS
 * location. Each test then builds ActivitySOS and advances the main looper's clock to run the
 * countdown, reading the shadow SmsManager's last multipart message. Every test calls alarmSetUp
 * first, which saves the cache flag that the @After method writes back.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.obdera.oruxmaps.Aplicacion;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.Compass;
import unnamed.FreshRecorder;
import unnamed.PreferenceProfiles;
import unnamed.TrackLogger;

/**
 * The SOS alarm: after its countdown an SMS with the position goes to the configured phone;
 * with the movement sensors on, moving the phone cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {

    /**
     * Application started by alarmSetUp; the tests read its settings.sosOn and current profile
     * from it.
     */
    private Aplicacion app;
    /**
     * TelephonyManager's cache flag as found before alarmSetUp changed it, so it can be written
     * back after the test.
     */
    private boolean cacheEnabled;

    @After
    public void noSmsServiceAgain() {
        // Removes the proxy and restores the flag, so neither stays in place for later tests that
        // share these static fields.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", cacheEnabled);
    }

    /**
     * sensors becomes the sos_sensors preference: true lets movement cancel the alarm, false
     * leaves only the countdown.
     */
    private void alarmSetUp(boolean sensors) throws Exception {
        app = MapScreens.started();
        // a phone that sends SMS: the host has no SMS service, whose subscription the SMS manager asks
        cacheEnabled = ReflectionHelpers.getStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled");
        // The flag is switched on together with the handle placed below, and its earlier value has
        // been kept in cacheEnabled.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        // The proxy answers every ISms call by return type: int methods get 1, boolean methods
        // false, all others null.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null));
        FreshRecorder.reset();
        // Dropping the Compass instance keeps one left by an earlier test from being reused here.
        Compass.instance = null;
        // commit() writes synchronously, so the values are in place before ActivitySOS is built.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("sos_phones", "600111222")
                .putString("sos_msgs", "Help").putBoolean("sos_sensors", sensors).commit();
        // Clears earlier sends so that a null later means no SMS went out in this test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Recording starts before the location is delivered; the first test expects this
        // location's coordinates in the message.
        TrackLogger.getInstance().startLogging(false, 3);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.123456);
        // The message prints six decimals, so -1.5 appears as -1.500000 and 42.123456 unchanged.
        fix.setLongitude(-1.5);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        // Runs the work the location update posted, so it is handled before the screen is built.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void afterTheCountdownTheSmsWithThePositionGoesOut() throws Exception {
        alarmSetUp(false);
        ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class).setup().get();
        // setup() has taken the activity to its resumed state, and the countdown has already
        // started by then.
        assertTrue(sos.countdownActive);
        // the host reports its windows hidden, and a hidden chronometer does not tick: shown here
        sos.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        // After 30 s nothing is sent, and after 45 s in all the SMS has gone, so the countdown
        // ends between those two times.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("600111222", sms.getDestinationAddress());
        // The parts are joined because the message is sent as a multipart SMS.
        assertEquals("Help https://maps.google.com/maps?q=42.123456,-1.500000", String.join("", sms.getParts()));
    }

    @Test
    public void aVolumeKeyLeavesTheCountdownRunning() throws Exception {
        alarmSetUp(false);
        ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class).setup().get();
        // A volume key press, as a pocket might give, must not close the screen or switch the
        // alarm off.
        sos.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(sos.isFinishing());
        assertTrue(sos.countdownActive);
        assertTrue(app.settings.sosOn);
    }

    @Test
    public void withNoPhoneSetTheCountdownEndsWithoutAnSms() throws Exception {
        alarmSetUp(false);
        // The empty phone replaces the one from alarmSetUp before the screen reads it.
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("sos_phones", "").commit();
        ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class).setup().get();
        sos.getWindow().getDecorView().dispatchWindowVisibilityChanged(android.view.View.VISIBLE);
        // 45 s is the first test's total time, past the end of the countdown.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertFalse(sos.countdownActive);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    @Test
    public void movingThePhoneCancelsTheAlarm() throws Exception {
        alarmSetUp(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered so getDefaultSensor finds them in orientation and the screen
        // can listen to them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivitySOS sos = Robolectric.buildActivity(ActivitySOS.class).setup().get();

        // lying flat, still (the alarm takes the still position after four seconds)
        orientation(sensors, 0, 0, 9.8f);
        // Moving the still start 5 s back passes the four-second wait, so the next still reading
        // sets the baseline without real time passing.
        sos.stillSinceMillis -= 5000;
        orientation(sensors, 0, 0, 9.8f);
        assertTrue(sos.baselineSet);
        assertFalse(sos.isFinishing());
        // picked up: on its side
        orientation(sensors, 9.8f, 0, 0.5f);
        assertTrue(sos.isFinishing());
        assertFalse(app.settings.sosOn);
        // A minute more, well past the countdown, still sends nothing because the alarm was
        // cancelled.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }

    /** The accelerometer reads gravity as given; the magnetic field points north and down. */
    private static void orientation(SensorManager sensors, float x, float y, float z) {
        // The magnetic reading is sent before the accelerometer one, so each gravity reading
        // follows a field reading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {0, 22, -40}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
        // Runs whatever the sensor listeners posted to the main looper.
        ShadowLooper.idleMainLooper();
    }
}
