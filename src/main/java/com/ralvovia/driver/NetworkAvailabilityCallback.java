/*
 * Reacts to a network becoming available by posting a DispatchRunnable with code 9 to the trip
 * service's handler.
 */
package com.ralvovia.driver;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import tasks.DispatchRunnable;

// Connectivity trigger: when a network becomes available, work is handed
// to the service's handler.
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final TripLocationService service;

    public NetworkAvailabilityCallback(TripLocationService service) {
        this.service = service;
    }

    // Only posts to the handler, and only while the service has a handler
    // and is not stopping.
    @Override
    public final void onAvailable(Network network) {
        Handler handler = TripLocationService.handlerOf(this.service);
        // With no handler, or with the stopping flag set, the event is dropped rather than queued,
        // so nothing is posted once shutdown has begun.
        if (handler == null || TripLocationService.stoppingOf(this.service).get()) {
            return;
        }
        handler.post(new DispatchRunnable(9, this));
    }
}
