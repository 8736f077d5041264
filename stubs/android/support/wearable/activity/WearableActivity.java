package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the support wearable library's WearableActivity (not served). The watch's power
 * manager would call onEnterAmbient / onExitAmbient; here nothing dims the screen unless a caller
 * does so.
 */
public abstract class WearableActivity extends Activity {
    private boolean ambientEnabled;
    private boolean ambient;

    public final void setAmbientEnabled() {
        ambientEnabled = true;
    }

    public final boolean isAmbient() {
        return ambient;
    }

    public void onEnterAmbient(Bundle ambientDetails) {
        ambient = ambientEnabled;
    }

    public void onExitAmbient() {
        ambient = false;
    }

    public void onUpdateAmbient() {
    }
}
