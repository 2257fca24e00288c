/*
 * The app's start under Robolectric: launches MainActivity with the "TripLocation" plugin, and
 * plays the web layer and the device around it, printing what the web layer would see. A second
 * part calls the library pieces once each. Run it with the README's start command.
 */
package com.ralvovia.driver;

import android.Manifest;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import app.colors.ColorStateListInflater;

import backend.TripBackend;

import connections.ServiceBinder;

import core.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import location.MockLocations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playservices.common.ConnectionKey;
import playservices.common.ConnectionRegistry;
import playservices.common.ConnectionTask;
import playservices.common.ParcelableExtras;
import playservices.common.ProgressClient;
import playservices.common.ServiceConnectionHolder;
import playservices.common.VersionedIdentifier;

import reflect.UnavailableKClass;

/**
 * Both tests run under Robolectric's runner, so the Android framework classes they touch are
 * simulated; neither asserts anything, so a test fails only if a step throws.
 */
@RunWith(RobolectricTestRunner.class)
public class TripLocationExample {
    private static void print(Object line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        try (Host host = new Host()) {
            print("MainActivity started; plugin loaded: " + host.plugin().getClass().getSimpleName());
            host.plugin().addListener("statusChanged", e -> print("event statusChanged " + e));
            host.plugin().addListener("stopped", e -> print("event stopped " + e));
            print(host.call("getDeviceInfo", "{}"));
            print(host.call("checkPermissions", "{}"));
            print(host.call("getStatus", "{}"));
            print("the user is asked for location and grants it");
            // The call is kept and printed only after answerPermissions has granted each requested
            // permission, dispatched the result to the activity and idled the loopers.
            final var request = host.call("requestForeground", "{}");
            host.answerPermissions(true);
            print(request);
            final var notifications = host.call("requestNotifications", "{}");
            host.answerPermissions(true);
            print(notifications);

            // The credentials are issued for plate AB-123, the same plate that the start call
            // below sends.
            final TripBackend.Credentials creds = host.backend.issue("AB-123");
            print("backend stand-in at " + host.backend.baseUrl());
            // Unlike Host.startTrip, this call does not grant ACCESS_FINE_LOCATION itself, relying
            // on the permission granted earlier, and it sends apiBase without a trailing slash.
            print(host.call("start", "{\"tripId\":42,\"plate\":\"AB-123\",\"token\":\"" + creds.token
                + "\",\"refreshToken\":\"" + creds.refreshToken + "\",\"apiBase\":\"" + host.backend.baseUrl() + "\"}"));
            // call only idles the loopers, so the service start request stays queued until
            // runService builds TripLocationService and delivers onStartCommand.
            host.runService();
            // host.service stays non-null only while a service controller exists, because
            // Host.idle destroys and clears a service that stopped itself.
            print("service running in the foreground: " + (host.service != null));
            host.plugin().addListener("location", e -> print("event location " + e));
            // fix first advances the shadow clock by 5 s, so each simulated fix arrives one
            // service interval after the previous one.
            host.fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522, 8.5f);
            print(host.call("getLastLocation", "{}"));
            print("backend received " + host.backend.points());
            // The token is expired at the backend before the second fix, so that fix's upload
            // meets an expired token; the backend log printed afterwards shows what the backend
            // received.
            host.backend.expire(creds.token);
            Thread.sleep(1000);
            host.fix(LocationManager.GPS_PROVIDER, 48.8570, 2.3530, 9f);
            print("backend log " + host.backend.log());
            print(host.call("getStatus", "{}"));
            // A new token is issued for the same plate and handed to the plugin through
            // updateToken.
            print(host.call("updateToken", "{\"token\":\"" + host.backend.issue("AB-123").token + "\"}"));
            print(host.call("speak", "{\"text\":\"Prochain arrêt : mairie\"}"));
            print(host.call("stopSpeaking", "{}"));
            print(host.call("openBatterySettings", "{}"));
            print(host.call("openAppSettings", "{}"));
            print(host.call("stop", "{}"));
            print(host.call("getStatus", "{}"));
        }
    }

    @Test
    public void libraryPieces() throws Exception {
        // This test uses only the application context, without Host, so no activity, service or
        // backend is started.
        final android.content.Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
        final Resources res = ctx.getResources();
        // The default color is the one for an empty state set, while the checked color is looked
        // up for state_checked with 0 as the fallback.
        final ColorStateList csl = ColorStateListInflater.inflate(res, res.getXml(R.color.csl_states), ctx.getTheme());
        print(String.format("color list: default #%08X, checked #%08X", csl.getDefaultColor(),
            csl.getColorForState(new int[] {android.R.attr.state_checked}, 0)));
        // One Parcel serves both round trips: the position is reset to 0 before each write and
        // each read, and the parcel is recycled at the end.
        final Parcel p = Parcel.obtain();
        new VersionedIdentifier("abc", 3).writeToParcel(p, 0);
        p.setDataPosition(0);
        print("parcel round trip: " + VersionedIdentifier.CREATOR.createFromParcel(p));
        final ParcelableExtras extras = new ParcelableExtras();
        extras.extras = new Bundle();
        extras.extras.putString("k", "v");
        extras.count = 2;
        // Writing from position 0 overwrites the VersionedIdentifier bytes written earlier.
        p.setDataPosition(0);
        extras.writeToParcel(p, 0);
        p.setDataPosition(0);
        final ParcelableExtras back = ParcelableExtras.CREATOR.createFromParcel(p);
        print("extras round trip: count " + back.count + ", k=" + back.extras.getString("k"));
        p.recycle();
        final List<ConnectionStatus> seen = new ArrayList<>();
        // The ProgressClient appends each reported ConnectionStatus to seen; the print assumes
        // both tasks, with codes 0 and 16, report synchronously within run.
        final ProgressClient client = new ProgressClient(seen::add);
        new ConnectionTask(client, 0, null).run();
        new ConnectionTask(client, 16, null).run();
        print("connection task: success=" + (seen.get(0) == ConnectionStatus.SUCCESS) + ", failure code=" + seen.get(1).code);
        print(new UnavailableKClass());
        final Location loc = new Location("gps");
        loc.setMock(true);
        print("mock location: " + MockLocations.isMockLocation(loc));
        // The bind targets the action demo.ACTION, and only the code of the status it returns is
        // printed.
        final ConnectionRegistry reg = new ConnectionRegistry(ctx, new ServiceBinder(), new Handler(Looper.getMainLooper()), 5000);
        print("bind without service: status "
            + new ServiceConnectionHolder(reg, new ConnectionKey("demo.ACTION", false)).bind("demo", null).code);
    }
}
