/*
 * Streams one HTTP response into a file on the calling thread in 8 KB chunks, following redirects
 * with 20-second connect and read timeouts. The cancelled flag is volatile, so the copy loop sees
 * another thread's cancel() and stops at the next chunk. download() clears the flag on entry, so
 * cancel() only affects a download that is already running.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into a file on the calling thread, reporting the percentage done to a
 * listener when the size is known. cancel() stops a running download.
 */
public class FileDownloader {

    public interface ProgressListener {
        void onProgress(int progress);
    }

    public ProgressListener listener;
    public volatile boolean cancelled;

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Returns the written file, or null when the server refused, the download failed or was
     * cancelled (a partial file is removed).
     */
    public File download(String url, String path) {
        cancelled = false;
        File out = new File(path);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200 returns null before the output file is opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // This is -1 when the server sends no length; progress is then never reported.
            long total = conn.getContentLengthLong();
            File parent = out.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long done = 0;
            int lastPercent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled) {
                        break;
                    }
                    os.write(buf, 0, n);
                    done += n;
                    if (total > 0 && listener != null) {
                        // For example, 3,000,000 of 12,000,000 bytes gives 25. Comparing with
                        // lastPercent makes the listener hear each percentage once rather than
                        // once per chunk.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent);
                        }
                    }
                }
            }
            if (cancelled) {
                out.delete();
                return null;
            }
            return out;
        } catch (Exception e) {
            // Removes the partial output left when a read or write fails.
            out.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
