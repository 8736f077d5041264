package unnamed;

import android.app.Notification;

/**
 * Supplies the {@link Notification.Builder} used to create notifications.
 */
public interface NotificationBuilderProvider {

    /**
     * Each call is expected to return a builder ready for configuring.
     */
    Notification.Builder createBuilder();
}
