/*
 * Tells whether the calling thread is the thread of the Android main looper.
 */
package unnamed;

import android.os.Looper;

import java.util.logging.Logger;

public final class ThreadUtil {
	public static final Logger LOGGER = Logger.getLogger(ThreadUtil.class.getName());

	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}
}
