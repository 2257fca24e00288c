/*
 * Fused location callback handed to the Play services client: it passes every fix on to
 * TripLocationService.deliverFix for the service it was built with.
 */
package com.ralvovia.driver;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public final class ServiceBridge extends LocationCallback {
    public final TripLocationService service;

    public ServiceBridge(TripLocationService service) {
        this.service = service;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        for (Location location : result.getLocations()) {
            TripLocationService.deliverFix(this.service, location);
        }
    }
}
