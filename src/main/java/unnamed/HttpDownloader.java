/*
 * download is the asynchronous entry: each call starts its own thread, which runs post and hands
 * the result to a main-looper Handler, so the callback never runs on the worker thread. post does
 * the blocking work and can be called directly from any background thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a form to a URL on a new thread and writes the answer into a file; the callback gets the
 * file on the main thread, or null when the server refused or the download failed.
 */
public class HttpDownloader {

    public interface Callback {
        void onDownloaded(File file);
    }

    public static void download(final String url, final String path, final Map<String, String> params, final Callback callback) {
        // Built on the calling thread but bound to the main looper, so download can be called from
        // any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final File result = post(url, path, params);
                main.post(() -> callback.onDownloaded(result));
            }
        }.start();
    }

    static File post(String url, String path, Map<String, String> params) {
        File out = new File(path);
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                // Keys and values are form-encoded and null values are sent empty: {q="a b",
                // r=null} becomes q=a+b&r=, in the map's iteration order.
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 returns null without writing the file at path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            return out;
        } catch (Exception e) {
            // After any failure this removes the file at path, including a partly written answer.
            out.delete();
            return null;
        } finally {
            // Runs on every outcome, including the early null return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
