/*
 * Promotes the trip service to the foreground with its notification id and the location service
 * type, on API 34 and on API 29 to 33.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundCompat {
    private static final int NOTIFICATION_ID = 4201;

    private ForegroundCompat() {
    }

    public static void start34(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    public static void start29(Service service, Notification notification) {
        service.startForeground(NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
