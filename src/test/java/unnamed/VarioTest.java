package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The variometer on the barometer of the sensor shadow: a steady climb in the pressure samples
 * shows as climb rate on the dashboard, and the climb tone sounds; a sink shows with its sign once.
 */
@RunWith(RobolectricTestRunner.class)
public class VarioTest {

    @Test
    public void aClimbShowsAsClimbRateAndSoundsTheClimbTone() throws Exception {
        Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
        VarioService.instance = null; // one logger per app: that of an earlier test's app goes
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        // twenty samples a second, each its own window; the tone on, at its fastest from 3 m/s
        PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).edit().putString("vario_uptime", "20")
                .putString("vario_filtroalt", "1").putString("vario_maxvel", "3").putBoolean("vario_sonido", true).commit();
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        List<String> climb = new ArrayList<>();
        app.prefsHelper.register(cell -> climb.add(cell.value), DashboardModel.DashboardFieldType.VELOCIDAD_VERTICAL.title);

        app.services.start(LoggerConstants.Kind.VARIO);
        // 3 m/s up for 3.5 s (the vario starts sampling after 2 s)
        fly(sensors, 500, 3.0, 3500);
        int shown = Integer.parseInt(climb.get(climb.size() - 1));
        assertTrue(climb.toString(), shown >= 2 && shown <= 4);

        // then 2.4 m/s down for 3 s: a sink with its decimals after the one minus, e.g. "-2.39"
        List<String> sink = new ArrayList<>();
        app.prefsHelper.register(cell -> sink.add(cell.value + cell.decimals), DashboardModel.DashboardFieldType.VELOCIDAD_VERTICAL.title);
        fly(sensors, 510.5, -2.4, 3000);
        app.services.stop(LoggerConstants.Kind.VARIO);
        assertTrue(sink.toString(), sink.get(sink.size() - 1).matches("-\\d+\\D\\d\\d"));

        List<Integer> tones = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            tones.add(player.getSourceResId());
        }
        assertTrue(tones.toString(), tones.contains(R.raw.beep8));
    }

    /** Feeds the barometer for the given time with pressures of a steady climb (or sink) from the altitude. */
    private static void fly(SensorManager sensors, double from, double metresPerSecond, long millis) throws InterruptedException {
        long start = System.currentTimeMillis();
        for (long now = start; now - start < millis; now = System.currentTimeMillis()) {
            double altitude = from + metresPerSecond * (now - start) / 1000;
            float pressure = (float) (SensorManager.PRESSURE_STANDARD_ATMOSPHERE * Math.pow(1 - altitude / 44330.0, 5.255));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(new float[] {pressure}).build());
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
