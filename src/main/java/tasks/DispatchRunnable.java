/*
 * Runnable picked by code: 9 (a network became available) flushes the queue of the service that
 * owns the NetworkAvailabilityCallback it was posted from.
 */
package tasks;

import com.ralvovia.driver.NetworkAvailabilityCallback;
import com.ralvovia.driver.TripLocationService;

public final class DispatchRunnable implements Runnable {
    public final int code;
    public final Object owner;

    public DispatchRunnable(int code, Object owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.code == 9) {
            TripLocationService.flushNow(((NetworkAvailabilityCallback) this.owner).service);
        }
    }
}
