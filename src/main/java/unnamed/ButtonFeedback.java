package unnamed;

import android.content.Context;
import android.os.Vibrator;

import com.obdera.oruxmaps.Aplicacion;

/** A short vibration when a map button is pressed (setting "button feedback"). */
public class ButtonFeedback {

    public static void perform() {
        Vibrator vibrator = (Vibrator) Aplicacion.instance.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(20L);
        }
    }
}
