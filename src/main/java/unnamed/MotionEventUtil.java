/*
 * Reports whether an event's source bits contain every bit set in the given source mask.
 */
package unnamed;

import android.view.MotionEvent;

public final class MotionEventUtil {

    public static boolean isFromSource(MotionEvent event, int source) {
        return (event.getSource() & source) == source;
    }
}
