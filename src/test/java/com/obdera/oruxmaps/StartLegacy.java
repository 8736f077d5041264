package com.obdera.oruxmaps;

import android.content.Intent;
import android.os.Environment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import com.obdera.oruxmaps.actividades.AppStatus;

/** Starts the legacy program (AppStatus, then ActivityMenuPpal) as Start does the others: mvn -q test -Dtest=StartLegacy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The legacy program runs under its own Application, AppStatus.
@Config(manifest = "legacy/AndroidManifest.xml", qualifiers = "w411dp-h731dp", application = AppStatus.class)
public class StartLegacy {
    @Test public void legacy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone with its card
        Start.run("legacy", Start.PKG + ".actividades.ActivityMenuPpal", Intent.CATEGORY_LAUNCHER);
    }
}
