/*
 * Forwards every location fix to TripLocationService.deliverFix for the service it was built with;
 * the provider enable, disable and status callbacks are ignored.
 */
package com.ralvovia.driver;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
    public final TripLocationService service;

    public LocationUpdateListener(TripLocationService service) {
        this.service = service;
    }

    @Override
    public final void onLocationChanged(Location location) {
        TripLocationService.deliverFix(this.service, location);
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
