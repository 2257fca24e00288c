/*
 * Makes the trip service's notification channel: id trip_tracking, low importance to match the
 * notification's low priority, shown in full on the lock screen like the notification.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.ralvovia.driver.TripLocationService;

public final class ChannelHelper {
    private ChannelHelper() {
    }

    // Channels exist only from API 26.
    public static void ensureSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UnsupportedOperationException("notification channels need API 26");
        }
    }

    public static NotificationChannel newChannel(CharSequence name) {
        return new NotificationChannel(TripLocationService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void apply(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
