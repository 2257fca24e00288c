/*
 * Promotes the trip service to the foreground with its notification id and the location service
 * type, on API 34 and on API 29 to 33.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.ralvovia.driver.TripLocationService;

public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    // API 34 requires the type given here; from API 29 it is accepted the same way.
    public static void start34(Service service, Notification notification) {
        start29(service, notification);
    }

    public static void start29(Service service, Notification notification) {
        service.startForeground(TripLocationService.NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
