package unnamed;

/** Tests' helper: the recorder, its GPS and its database of this test's application (those of an earlier test's go). */
public final class FreshRecorder {
    private FreshRecorder() {
    }

    public static void reset() throws ReflectiveOperationException {
        java.lang.reflect.Field recorder = TrackLogger.class.getDeclaredField("instance");
        recorder.setAccessible(true);
        recorder.set(null, null);
        GpsLocationTracker.instance = null;
        TrackDatabase.instance = null;
    }
}
