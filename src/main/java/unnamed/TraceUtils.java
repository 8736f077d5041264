package unnamed;

import android.os.Build;
import android.os.Trace;

/**
 * android.os.Trace needs API 18 (JELLY_BEAN_MR2). On older devices both calls do nothing.
 */
public final class TraceUtils {

    /**
     * Writes a trace event to the trace buffer.
     * @param sectionName section name
     */
    public static void beginSection(String sectionName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.beginSection(sectionName);
        }
    }

    /**
     * called to note the end of a trace event.
     */
    public static void endSection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Trace.endSection();
        }
    }

}
