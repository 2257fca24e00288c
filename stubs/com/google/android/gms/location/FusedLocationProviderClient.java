/*
 * Stand-in for Play services' fused location client (a device service): it feeds each callback
 * from the platform's fused provider at the request's interval, on the given looper, and reports a
 * request the platform refuses as failed to the request's listeners.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    // A SecurityException (no location permission) is thrown to the caller, as the real client does.
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        final LocationManager manager = context.getSystemService(LocationManager.class);
        boolean success = false;
        try {
            if (manager != null && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                final LocationListener listener = location ->
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.intervalMs,
                    request.minDistanceM, listener, looper);
                listeners.put(callback, listener);
                success = true;
            }
        } catch (IllegalArgumentException e) {
            // No fused provider on this device.
        }
        return new Task<>(new Handler(looper), success);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        final LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            context.getSystemService(LocationManager.class).removeUpdates(listener);
        }
    }
}
