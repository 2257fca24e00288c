/*
 * Makes the trip service's notification channel: id trip_tracking, low importance to match the
 * notification's low priority, shown in full on the lock screen like the notification.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public final class ChannelHelper {
    private static final String CHANNEL_ID = "trip_tracking";

    private ChannelHelper() {
    }

    // Channels exist only from API 26.
    public static void ensureSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("notification channels need API 26");
        }
    }

    public static NotificationChannel newChannel(CharSequence name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void apply(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
