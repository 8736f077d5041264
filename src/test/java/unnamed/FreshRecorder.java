package unnamed;

/** Tests' helper: the recorder, its GPS and its database of this test's application (those of an earlier test's go). */
public final class FreshRecorder {
    private FreshRecorder() {
    }

    public static void reset() throws ReflectiveOperationException {
        // the app's start makes its folders, the database's among them: a recorder started before
        // that cannot open its database
        com.obdera.oruxmaps.Aplicacion app = com.obdera.oruxmaps.Aplicacion.instance;
        for (int i = 0; i < 3000 && app.getState() != com.obdera.oruxmaps.Aplicacion.InitState.INICIADA; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        java.lang.reflect.Field recorder = TrackLogger.class.getDeclaredField("instance");
        recorder.setAccessible(true);
        recorder.set(null, null);
        GpsLocationTracker.instance = null;
        TrackDatabase.instance = null;
    }
}
