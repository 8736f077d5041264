package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

/**
 * Sends a GPX track to the difficulty-index service; its JSON answer (ActivityJsonParser) reaches
 * the handler as RESPONSE.
 */
public class IbpUploader {

    public final String url = "https://www.ibpindex.com/api/";
    public final String apiKey = "YOUR_API_KEY";
    public final RequestHelper client;

    public IbpUploader(Handler handler) {
        client = new RequestHelper(RequestHelper.responseHandler(handler));
    }

    /**
     * Uploads on a new thread. A reference, when given, names the track on the service.
     */
    public void upload(String reference, final File gpx) {
        final HashMap<String, String> values = new HashMap<>();
        values.put("key", apiKey);
        if (reference != null) {
            values.put("reference", reference);
        }
        final HashMap<String, File> files = new HashMap<>();
        files.put("file", gpx);
        new Thread() {
            @Override
            public void run() {
                client.postWithFiles(url, null, null, null, values, files);
            }
        }.start();
    }

    public void cancel() {
        client.closeAll();
    }
}
