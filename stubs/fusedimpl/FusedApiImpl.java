/*
 * Stand-in for Play services' fused location client (a device service): it feeds each callback
 * from the platform's fused provider at the request's interval, on the given looper, and reports a
 * request the platform refuses as failed to the request's listeners.
 */
package fusedimpl;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import fusedapi.FusedCallback;
import fusedapi.FusedClient;
import fusedapi.PendingRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FusedApiImpl implements FusedClient {
    private final Context context;
    private final Map<FusedCallback, LocationListener> listeners = new ConcurrentHashMap<>();

    public FusedApiImpl(Context context) {
        this.context = context;
    }

    // A SecurityException (no location permission) is thrown to the caller, as the real client does.
    public PendingRequest requestUpdates(LocationRequest request, FusedCallback callback, Looper looper) {
        final LocationManager manager = context.getSystemService(LocationManager.class);
        boolean success = false;
        try {
            if (manager != null && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                final LocationListener listener = callback::onLocation;
                manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request.intervalMs,
                    request.minDistanceM, listener, looper);
                listeners.put(callback, listener);
                success = true;
            }
        } catch (IllegalArgumentException e) {
            // No fused provider on this device.
        }
        return new PendingRequest(new Handler(looper), success);
    }

    public void removeUpdates(FusedCallback callback) {
        final LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            context.getSystemService(LocationManager.class).removeUpdates(listener);
        }
    }
}
