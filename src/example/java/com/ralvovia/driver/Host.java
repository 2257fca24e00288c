/*
 * Plays the app's host under Robolectric, for the example and the tests: Android launches
 * MainActivity (with the Capacitor stand-in's bridge) and runs the service the plugin asked for,
 * the device has its key store and location providers, the user answers permission prompts, the
 * trip backend stand-in listens on 127.0.0.1, and the web layer calls the plugin by name and
 * listens to its events.
 */
package com.ralvovia.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import backend.TripBackend;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

public final class Host implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TripBackend backend;
    public final ActivityController<MainActivity> activity;
    public final LocationManager locations = app.getSystemService(LocationManager.class);
    public ServiceController<TripLocationService> service;

    public Host() throws Exception {
        AndroidKeyStoreProvider.install();
        backend = TripBackend.start();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public TripLocationPlugin plugin() {
        return (TripLocationPlugin) activity.get().getBridge().getPlugin("TripLocation");
    }

    // The web layer calls a plugin method with JSON data.
    public PluginCall call(String method, String json) throws JSONException {
        final PluginCall call = activity.get().getBridge().call("TripLocation", method, new JSObject(json));
        idle();
        return call;
    }

    // The web layer's addListener: every event of that name lands in the list.
    public List<JSObject> listen(String event) {
        final List<JSObject> events = new CopyOnWriteArrayList<>();
        plugin().addListener(event, events::add);
        return events;
    }

    public void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
    }

    public void revoke(String permission) {
        shadowOf(app).denyPermissions(permission);
    }

    // The user answers the last permission prompt the activity showed.
    public void answerPermissions(boolean grant) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        final int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) grant(request.requestedPermissions[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        final Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
            request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    // Play services present on the device, so the service takes the fused path.
    public void installPlayServices() {
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.setLongVersionCode(230000000L);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    }

    public String startTrip(long tripId, TripBackend.Credentials credentials) throws JSONException {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        final PluginCall call = call("start", "{\"tripId\":" + tripId + ",\"plate\":\"AB-123\",\"token\":\""
            + credentials.token + "\",\"refreshToken\":\"" + credentials.refreshToken
            + "\",\"apiBase\":\"" + backend.baseUrl() + "/\"}");
        runService();
        return call.toString();
    }

    // Android runs the service that was started: a new instance, or onStartCommand again.
    public TripLocationService runService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(TripLocationService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
        return service == null ? null : service.get();
    }

    // A device fix from the given provider, 5 s (the service's interval) after the last one.
    public void fix(String provider, double lat, double lng, float speed) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        final Location location = new Location(provider);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
        idle();
    }

    public void onWorker(Runnable task) {
        TripLocationService.handlerOf(service.get()).post(task);
        idle();
    }

    // Runs what is due on the service's worker and the main thread; a service that stopped itself
    // is destroyed, as Android does.
    public void idle() {
        for (int round = 0; round < 3; round++) {
            if (service != null) {
                final Handler handler = TripLocationService.handlerOf(service.get());
                if (handler != null && handler.getLooper().getThread().isAlive()) {
                    shadowOf(handler.getLooper()).idle();
                }
                if (shadowOf(service.get()).isStoppedBySelf()) {
                    service.destroy();
                    service = null;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() {
        if (service != null) service.destroy();
        service = null;
        activity.pause().stop().destroy();
        TripState.stop(null, false);
        backend.stop();
    }
}
