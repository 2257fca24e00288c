/*
 * Fused location callback handed to the Play services client: it passes every fix on to
 * TripLocationService.deliverFix for the service it was built with.
 */
package com.ralvovia.driver;

import android.location.Location;

import fusedapi.FusedCallback;

public final class ServiceBridge extends FusedCallback {
    public final TripLocationService service;

    public ServiceBridge(TripLocationService service) {
        this.service = service;
    }

    @Override
    public final void onLocation(Location location) {
        TripLocationService.deliverFix(this.service, location);
    }
}
