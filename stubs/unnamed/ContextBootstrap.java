package unnamed;

import android.content.Context;

/**
 * Stand-in for the outside start-up hook the app calls from Application.attachBaseContext (a
 * crash-reporter or multidex style initialiser that is not in the tree). There is nothing to
 * install under the test host, so init does nothing.
 */
public class ContextBootstrap {

    public static void init(Context context) {
    }
}
