package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a main-thread Handler that keeps the messages a client sends it, and waits for them. */
final class Replies extends Handler {
    final List<Message> messages = new ArrayList<>();

    Replies() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        Message copy = Message.obtain(msg);
        messages.add(copy);
    }

    /** Waits (up to 10 s) until n messages came and returns the n-th. */
    Message await(int n) throws InterruptedException {
        for (int i = 0; i < 3000 && messages.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (messages.size() < n) throw new AssertionError("no reply " + n + " from the service");
        return messages.get(n - 1);
    }

    /** The RESPONSE text of the n-th reply. */
    String response(int n) throws InterruptedException {
        return await(n).getData().getString("RESPONSE");
    }

    static final String GPX = com.obdera.oruxmaps.actividades.integracion.UploadScreensTest.GPX;

    static java.io.File gpxFile() throws java.io.IOException {
        java.io.File f = java.io.File.createTempFile("ridge", ".gpx");
        f.deleteOnExit();
        java.nio.file.Files.write(f.toPath(), GPX.getBytes("UTF-8"));
        return f;
    }
}
