package com.ralvovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import app.retry.TimedReading;

import backend.TripBackend;

import codec.PointCodec;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripLocationServiceTest {
    private static final String GPS = LocationManager.GPS_PROVIDER;
    private Host host;
    private TripBackend.Credentials creds;
    private HttpServer script;
    // Statuses the scripted backend answers in turn ("429:1" adds Retry-After: 1), then 201.
    private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Holds each scripted request as "status body" in arrival order. It is a copy-on-write list
     * because the server's handler thread appends while the test thread reads.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Issues fresh credentials for plate AB-123, which TripBackend compares with the plate in
        // every uploaded point.
        creds = host.backend.issue("AB-123");
        // Port 0 lets the OS pick a free loopback port, which startScripted reads back to build
        // apiBase.
        script = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        script.createContext("/driver/location", ex -> {
            // An empty queue answers 201, and "429:1" splits into status 429 and a Retry-After of
            // 1.
            final String[] a = (answers.isEmpty() ? "201" : answers.poll()).split(":");
            received.add(a[0] + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (a.length > 1) ex.getResponseHeaders().set("Retry-After", a[1]);
            // A length of -1 sends the status with no response body.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), -1);
            ex.close();
        });
        script.start();
    }

    @After
    public void tearDown() {
        host.close();
        script.stop(0);
    }

    /**
     * Starts a trip against the scripted server instead of TripBackend. It queues the statuses,
     * grants fine location, calls the plugin's start with tripId 3 and a token the scripted server
     * never checks, then runs the service.
     */
    private void startScripted(String... statuses) throws Exception {
        answers.addAll(List.of(statuses));
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        host.call("start", "{\"tripId\":3,\"plate\":\"AB-123\",\"token\":\"tok\",\"apiBase\":\"http://127.0.0.1:"
            + script.getAddress().getPort() + "\"}");
        host.runService();
    }

    private JSObject status() throws Exception {
        return host.call("getStatus", "{}").getResult();
    }

    private File queueFile() {
        return new File(host.app.getNoBackupFilesDir(), "pending_points.jsonl");
    }

    private double sentLat(int i) throws Exception {
        // Skips the three-digit status and its space, so "201 {...}" is parsed from the brace.
        return new JSONObject(received.get(i).substring(4)).getDouble("lat");
    }

    @Test
    public void runsInForegroundWithTripNotification() throws Exception {
        host.startTrip(1, creds);
        final TripLocationService service = host.service.get();
        assertEquals(4201, shadowOf(service).getLastForegroundNotificationId());
        final Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("trip_tracking", n.getChannelId());
        assertEquals(R.drawable.ic_stat_bus, n.getSmallIcon().getResId());
        assertEquals(host.app.getString(R.string.notification_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(host.app.getString(R.string.notification_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void uploadsInOrderWithBearerAndSpeedInKmh() throws Exception {
        host.startTrip(1, creds);
        // A speed of 10 m/s must arrive as 36 km/h (10 × 3.6).
        host.fix(GPS, 10, 20, 10f);
        host.fix(GPS, 11, 21, 0f);
        final List<JSONObject> points = host.backend.points();
        assertEquals(2, points.size());
        assertEquals(10, points.get(0).getDouble("lat"), 1e-9);
        assertEquals(36, points.get(0).getDouble("speed"), 1e-3);
        assertEquals("AB-123", points.get(0).getString("plate"));
        assertEquals(11, points.get(1).getDouble("lat"), 1e-9);
        assertEquals(0, status().getInt("queueSize"));
        assertFalse(status().isNull("lastPostAt"));
    }

    @Test
    public void fusedProviderWhenPlayServicesPresentElseFallback() throws Exception {
        // With Play Services present, only the fused provider gets a listener. After stop, with
        // fused disabled, the next trip falls back to GPS.
        host.installPlayServices();
        host.startTrip(1, creds);
        assertEquals(1, shadowOf(host.locations).getLocationUpdateListeners(LocationManager.FUSED_PROVIDER).size());
        assertTrue(shadowOf(host.locations).getLocationUpdateListeners(GPS).isEmpty());
        host.fix(LocationManager.FUSED_PROVIDER, 10, 20, 1f);
        assertEquals(1, host.backend.points().size());
        host.call("stop", "{}");
        shadowOf(host.locations).setProviderEnabled(LocationManager.FUSED_PROVIDER, false);
        host.startTrip(2, creds);
        assertEquals(1, shadowOf(host.locations).getLocationUpdateListeners(GPS).size());
    }

    @Test
    public void noProviderUntilHeartbeatFindsOne() throws Exception {
        shadowOf(host.locations).setProviderEnabled(GPS, false);
        host.startTrip(1, creds);
        assertEquals("no_provider", status().getString("state"));
        shadowOf(host.locations).setProviderEnabled(GPS, true);
        // Action 1 on the worker is what this test relies on to re-check providers once GPS is
        // back.
        host.onWorker(new ActionRunnable(host.service.get(), 1));
        assertEquals("waiting_signal", status().getString("state"));
        assertEquals(1, shadowOf(host.locations).getLocationUpdateListeners(GPS).size());
    }

    @Test
    public void retryAfterBackoffAndDroppedPoint() throws Exception {
        // The first POST gets 429 with Retry-After 1, the second 503 and the third 404. Every
        // later POST gets 201.
        startScripted("429:1", "503", "404");
        host.fix(GPS, 1, 1, 0f);
        // Point 2 is queued without a request because the Retry-After window is still open, so
        // only one request has arrived.
        host.fix(GPS, 2, 2, 0f);
        assertEquals(1, received.size());
        assertEquals("http_429", status().getString("lastError"));
        // Waiting past the 1 s Retry-After lets action 0 retry point 1 at the head of the queue.
        // It now gets 503 and stays queued along with point 2.
        Thread.sleep(1100);
        host.onWorker(new ActionRunnable(host.service.get(), 0));
        assertEquals("503", received.get(1).substring(0, 3));
        assertEquals(2, status().getInt("queueSize"));
        assertEquals("http_503", status().getString("lastError"));
        // After 2.1 s the next retry sends point 1, which gets 404 and is dropped rather than
        // requeued. Point 2 follows in the same flush and gets 201, leaving the queue empty.
        Thread.sleep(2100);
        host.onWorker(new ActionRunnable(host.service.get(), 0));
        assertEquals(1.0, sentLat(2), 0);
        assertEquals("404", received.get(2).substring(0, 3));
        assertEquals(2.0, sentLat(3), 0);
        assertEquals(0, status().getInt("queueSize"));
    }

    @Test
    public void networkBackFlushesQueue() throws Exception {
        // Only the first POST fails. Once the Retry-After window has passed, an onAvailable
        // callback alone should trigger the resend that gets the default 201.
        startScripted("429:1");
        host.fix(GPS, 1, 1, 0f);
        Thread.sleep(1100);
        final ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        host.idle();
        assertEquals(2, received.size());
        assertEquals(0, status().getInt("queueSize"));
    }

    @Test
    public void expiredTokenIsRefreshedAndPointResent() throws Exception {
        host.startTrip(1, creds);
        // Only the access token is dropped, so the upload gets 401. The service then refreshes
        // with the still-valid refresh token and resends, in the order the log assertion checks.
        host.backend.expire(creds.token);
        host.fix(GPS, 5, 5, 0f);
        assertEquals(1, host.backend.points().size());
        // Both stored tokens must differ from the originals, because a refresh issues a new pair
        // and removes the old refresh token.
        final Session s = new SessionStore(host.app).load();
        assertFalse(creds.token.equals(s.token));
        assertFalse(creds.refreshToken.equals(s.refreshToken));
        assertEquals(List.of("POST /driver/location 401", "POST /auth/device/refresh 200", "POST /driver/location 201"),
            host.backend.log());
    }

    @Test
    public void authFailuresStopTripWithReason() throws Exception {
        // Holds one reason per trip, all read from the same stopped list, which keeps growing
        // across trips.
        final String[] reasons = new String[3];
        host.startTrip(1, creds);
        List<JSObject> stopped = host.listen("stopped");
        host.backend.expire(creds.token);
        // With the refresh token revoked, the refresh after the 401 fails too, so trip 1 stops
        // with http_401 and the service is gone.
        host.backend.revoke(creds.refreshToken);
        host.fix(GPS, 5, 5, 0f);
        reasons[0] = stopped.get(0).getString("reason");
        assertNull(host.service);
        final TripBackend.Credentials other = host.backend.issue("AB-123");
        host.startTrip(2, other);
        // A revoked access token gets 403 from TripBackend, which stops trip 2 with http_403.
        host.backend.revoke(other.token);
        host.fix(GPS, 5, 5, 0f);
        reasons[1] = stopped.get(1).getString("reason");
        host.call("stop", "{}");
        // A 409 from the scripted server must also end the trip. After all three stops,
        // session.bin is deleted and TripState.tracking is false.
        startScripted("409");
        host.fix(GPS, 5, 5, 0f);
        reasons[2] = stopped.get(2).getString("reason");
        assertEquals(List.of("http_401", "http_403", "http_409"), List.of(reasons));
        assertFalse(new File(host.app.getNoBackupFilesDir(), "session.bin").exists());
        assertFalse(TripState.tracking);
    }

    @Test
    public void offlineQueueKeptAndRestoredButNotOnFreshStart() throws Exception {
        // Both attempts for point 1 get 503, so points 1 and 2 stay queued and the queue file
        // holds one line per point.
        startScripted("503", "503");
        host.fix(GPS, 1, 1, 0f);
        host.fix(GPS, 2, 2, 0f);
        Thread.sleep(2100);
        host.onWorker(new ActionRunnable(host.service.get(), 0));
        assertEquals(2, Files.readAllLines(queueFile().toPath()).size());
        host.service.destroy();
        host.service = null;
        // Restarting with false restores the queue. Points 1 and 2 are resent as received entries
        // 2 and 3 with the default 201, and the file is removed once the queue is empty.
        TripLocationService.start(host.app, false);
        host.runService();
        assertEquals(1.0, sentLat(2), 0);
        assertEquals(2.0, sentLat(3), 0);
        assertFalse(queueFile().exists());
        host.service.destroy();
        host.service = null;
        // A point written by hand before a start with true must be discarded: no fifth request
        // arrives and the file is deleted.
        Files.write(queueFile().toPath(), (PointCodec.encodeLine(
            new TimedReading(9, 9, 0, 0, 0, System.currentTimeMillis())) + "\n").getBytes());
        TripLocationService.start(host.app, true);
        host.runService();
        assertEquals(4, received.size());
        assertFalse(queueFile().exists());
    }

    @Test
    public void heartbeatStopsOnRevokedPermissionAndExpiry() throws Exception {
        final List<JSObject> stopped = host.listen("stopped");
        // This start with false comes before any trip, and the first stopped reason asserted
        // below, expired, is expected from it.
        TripLocationService.start(host.app, false);
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        host.runService();
        host.startTrip(1, creds);
        // Revoking fine location and then running action 1 stops trip 1 with permission_revoked.
        host.revoke(Manifest.permission.ACCESS_FINE_LOCATION);
        host.onWorker(new ActionRunnable(host.service.get(), 1));
        host.startTrip(2, creds);
        final SessionStore store = new SessionStore(host.app);
        final Session s = store.load();
        // Moves savedAt back 15 hours (15 × 3,600,000 = 54,000,000 ms) and reloads it into the
        // service, so the next action-1 run stops trip 2 as expired.
        store.save(new Session(s.token, s.tripId, s.plate, s.apiBase, s.savedAt - 15L * 3600_000L, null));
        TripLocationService.reloadSession();
        host.onWorker(new ActionRunnable(host.service.get(), 1));
        assertEquals("expired", stopped.get(0).getString("reason"));
        assertEquals("permission_revoked", stopped.get(1).getString("reason"));
        assertEquals("expired", stopped.get(2).getString("reason"));
        assertNull(host.service);
    }
}
