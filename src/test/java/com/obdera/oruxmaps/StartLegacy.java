package com.obdera.oruxmaps;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Starts the legacy program (AppStatus, then ActivityMenuPpal) as Start does the others: mvn -q test -Dtest=StartLegacy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The legacy program runs under AppStatus (application = AppStatus.class once it is built); until then NotBuilt stands in.
@Config(qualifiers = "w411dp-h731dp", application = Start.NotBuilt.class)
public class StartLegacy {
    @Test public void legacy() throws Exception { Start.run("legacy", Start.PKG + ".actividades.ActivityMenuPpal", Intent.CATEGORY_LAUNCHER); }
}
