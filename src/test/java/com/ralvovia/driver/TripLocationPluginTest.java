/*
 * Exercises the trip location plugin end to end through a Host harness. Plugin methods are called
 * by name with JSON arguments, and the tests check the resolved or rejected result, the session
 * and queue files in the no-backup directory, the service, emitted events and the fake backend's
 * request log. A call's string form reads as the method name followed by resolved with its result,
 * or by rejected with a code and a message. Each test starts from a fresh Host and credentials
 * issued for one plate, and the Host is closed afterwards; tests that need a trip call startTrip
 * first.
 */
package com.ralvovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import backend.TripBackend;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TripLocationPluginTest {
    /**
     * Fifteen hours in ms; a session saved that long ago is expected to be wiped as expired.
     */
    private static final long HOURS_15 = 15L * 3600L * 1000L;
    private Host host;
    private TripBackend.Credentials creds;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        creds = host.backend.issue("AB-123");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * session.bin and pending_points.jsonl are looked up in the app's no-backup files directory.
     */
    private File noBackup(String name) {
        return new File(host.app.getNoBackupFilesDir(), name);
    }

    private JSObject status() throws Exception {
        return host.call("getStatus", "{}").getResult();
    }

    private String startWith(String json) throws Exception {
        return host.call("start", json).toString();
    }

    @Test
    public void startStoresEncryptedSessionAndStartsService() throws Exception {
        // Before any start, the status reads stopped and not running.
        assertEquals("stopped", status().getString("state"));
        assertFalse(status().getBoolean("running"));
        assertEquals("start: resolved {\"running\":true}", host.startTrip(7, creds));
        final byte[] blob = Files.readAllBytes(noBackup("session.bin").toPath());
        // ISO-8859-1 maps each byte to one char, so this scans the raw file; the token must not
        // appear in it, yet SessionStore.load still recovers it.
        assertFalse(new String(blob, StandardCharsets.ISO_8859_1).contains(creds.token));
        final Session s = new SessionStore(host.app).load();
        assertEquals(creds.token, s.token);
        assertEquals(host.backend.baseUrl(), s.apiBase);
        assertNotNull(host.service);
        final JSObject status = status();
        assertTrue(status.getBoolean("running"));
        assertEquals(7, status.getLong("tripId"));
        // No fix has been delivered yet, and the queue of points is empty.
        assertEquals("waiting_signal", status.getString("state"));
        assertEquals(0, status.getInt("queueSize"));
    }

    @Test
    public void startRejectsEachBadInputWithItsCode() throws Exception {
        final String base = host.backend.baseUrl();
        // Each of these cases breaks one input. They are rejected for that input while location
        // permission is still missing, so the arguments are checked before permission.
        assertEquals("start: rejected invalid_argument (tripId required)",
            startWith("{\"plate\":\"A\",\"token\":\"t\",\"apiBase\":\"" + base + "\"}"));
        assertEquals("start: rejected invalid_argument (plate invalid)",
            startWith("{\"tripId\":1,\"plate\":\"   \",\"token\":\"t\",\"apiBase\":\"" + base + "\"}"));
        assertEquals("start: rejected invalid_argument (token invalid)",
            startWith("{\"tripId\":1,\"plate\":\"A\",\"token\":\"\",\"apiBase\":\"" + base + "\"}"));
        assertEquals("start: rejected invalid_argument (refreshToken invalid)",
            startWith("{\"tripId\":1,\"plate\":\"A\",\"token\":\"t\",\"refreshToken\":\"a\\\"b\",\"apiBase\":\"" + base + "\"}"));
        assertEquals("start: rejected invalid_api_base (apiBase not allowed)",
            startWith("{\"tripId\":1,\"plate\":\"A\",\"token\":\"t\",\"apiBase\":\"ftp://x\"}"));
        // All inputs are valid now, so only the missing permission is reported.
        assertEquals("start: rejected permission_missing (location permission missing)",
            startWith("{\"tripId\":1,\"plate\":\"A\",\"token\":\"t\",\"apiBase\":\"" + base + "\"}"));
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pausing and stopping the activity makes the app not visible, which start rejects even
        // with permission granted.
        host.activity.pause().stop();
        assertEquals("start: rejected not_visible (app not visible)",
            startWith("{\"tripId\":1,\"plate\":\"A\",\"token\":\"t\",\"apiBase\":\"" + base + "\"}"));
        host.activity.start().resume();
        // None of the rejected starts left a session file behind.
        assertFalse(noBackup("session.bin").exists());
    }

    @Test
    public void sameTripKeepsQueueFileAndNewTripPurgesIt() throws Exception {
        host.startTrip(7, creds);
        final File queue = noBackup("pending_points.jsonl");
        // The queue's content is arbitrary; the test only checks whether the file survives.
        Files.write(queue.toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
        // Starting trip 7 again keeps the queue, while switching to trip 8 deletes it.
        host.startTrip(7, creds);
        assertTrue(queue.exists());
        assertEquals(7, new SessionStore(host.app).load().tripId);
        host.startTrip(8, creds);
        assertFalse(queue.exists());
        assertEquals(8, status().getLong("tripId"));
    }

    @Test
    public void stopWipesSessionAndQueueAndStopsService() throws Exception {
        host.startTrip(7, creds);
        Files.write(noBackup("pending_points.jsonl").toPath(), new byte[] {1});
        // Stop resolves with running false, deletes both files and ends the service.
        assertEquals("stop: resolved {\"running\":false}", host.call("stop", "{}").toString());
        assertFalse(noBackup("session.bin").exists());
        assertFalse(noBackup("pending_points.jsonl").exists());
        assertNull(host.service);
        assertEquals("stopped", status().getString("state"));
    }

    @Test
    public void updateTokenReplacesStoredTokenOrRejectsWithoutSession() throws Exception {
        // With no trip started there is no session to update.
        assertEquals("updateToken: rejected no_session (no active session)",
            host.call("updateToken", "{\"token\":\"n\"}").toString());
        host.startTrip(7, creds);
        // Loaded before the update so every other field can be compared afterwards.
        final Session before = new SessionStore(host.app).load();
        assertEquals("updateToken: resolved {}", host.call("updateToken", "{\"token\":\"new\"}").toString());
        final Session after = new SessionStore(host.app).load();
        assertEquals("new", after.token);
        assertEquals(before.refreshToken, after.refreshToken);
        assertEquals(before.savedAt, after.savedAt);
        // The concatenation compares plate, tripId and apiBase in one assertion.
        assertEquals(before.plate + before.tripId + before.apiBase, after.plate + after.tripId + after.apiBase);
        final TripBackend.Credentials fresh = host.backend.issue("AB-123");
        // The original token is expired at the backend and replaced with a fresh one. The fix that
        // follows must be uploaded once and accepted with 201, which shows the updated token is
        // the one used.
        host.backend.expire(creds.token);
        host.call("updateToken", "{\"token\":\"" + fresh.token + "\"}");
        host.fix(LocationManager.GPS_PROVIDER, 1, 1, 0f);
        assertEquals(List.of("POST /driver/location 201"), host.backend.log());
    }

    @Test
    public void statusChangedIsNotRepeatedWithin15sUnlessForced() throws Exception {
        final List<JSObject> events = host.listen("statusChanged");
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // Two emits in a row with no change produce a single event inside the 15 s window.
        TripLocationPlugin.emitStatusChange(host.plugin());
        TripLocationPlugin.emitStatusChange(host.plugin());
        assertEquals(1, events.size());
        // Pausing and resuming the activity still yields a second event within that window.
        host.activity.pause().resume();
        assertEquals(2, events.size());
        host.startTrip(7, creds);
        // Starting a trip emits the waiting_signal state.
        assertEquals("waiting_signal", events.get(events.size() - 1).getString("state"));
    }

    @Test
    public void fixReachesLastLocationAndLocationEventRetainedWithoutListener() throws Exception {
        // Before any fix, the result holds a null location.
        assertEquals("{\"location\":null}", host.call("getLastLocation", "{}").getResult().toString());
        host.startTrip(7, creds);
        host.fix(LocationManager.GPS_PROVIDER, 48.85, 2.35, 10f);
        final org.json.JSONObject last = host.call("getLastLocation", "{}").getResult().getJSONObject("location");
        assertEquals(48.85, last.getDouble("lat"), 1e-9);
        // speed follows the last argument passed to fix.
        assertEquals(10.0, last.getDouble("speed"), 1e-6);
        assertEquals(5.0, last.getDouble("accuracy"), 1e-6);
        // The listener is added after the fix, yet it receives that fix at once, so the last
        // location event is retained.
        final List<JSObject> events = host.listen("location");
        assertEquals(1, events.size());
        assertEquals(2.35, events.get(0).getDouble("lng"), 1e-9);
        // A second fix straight away emits nothing; the next fix, sent after sleeping 1.1 s, is
        // emitted.
        host.fix(LocationManager.GPS_PROVIDER, 48.9, 2.4, 0f);
        assertEquals(1, events.size());
        Thread.sleep(1100);
        host.fix(LocationManager.GPS_PROVIDER, 48.86, 2.36, 0f);
        assertEquals(2, events.size());
        assertEquals(48.86, events.get(1).getDouble("lat"), 1e-9);
    }

    @Test
    public void resumeOnLoadOrWipeWithReason() throws Exception {
        final SessionStore store = new SessionStore(host.app);
        final String base = host.backend.baseUrl();
        final long now = System.currentTimeMillis();
        // Each row holds the apiBase, the saved time, and the reason the stopped event must carry.
        // A 15-hour-old session and a base with no host both count as expired, and a fresh, valid
        // session without permission counts as permission_revoked.
        final String[][] cases = {
            {base, String.valueOf(now - HOURS_15), "expired"},
            {"http://", String.valueOf(now), "expired"},
            {base, String.valueOf(now), "permission_revoked"},
        };
        for (String[] c : cases) {
            store.save(new Session("t", 5, "AB-123", c[0], Long.parseLong(c[1]), null));
            // Listening before load captures the stopped event that load emits; each case must
            // leave no session file.
            final List<JSObject> stopped = host.listen("stopped");
            host.plugin().load();
            assertEquals(c[2], stopped.get(0).getString("reason"));
            assertFalse(noBackup("session.bin").exists());
        }
        host.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        store.save(new Session("t", 5, "AB-123", base, now, null));
        // With permission granted, a fresh session resumes: tracking is on, the status shows its
        // trip and the service runs.
        host.plugin().load();
        assertTrue(TripState.tracking);
        assertEquals(5, status().getLong("tripId"));
        assertNotNull(host.runService());
    }

    @Test
    public void permissionsPromptDeniedGranted() throws Exception {
        // Both permissions start in the prompt state.
        assertEquals("{\"foreground\":\"prompt\",\"notifications\":\"prompt\"}",
            host.call("checkPermissions", "{}").getResult().toString());
        PluginCall call = host.call("requestForeground", "{}");
        // The request stays pending until the Host answers the permission prompt.
        assertFalse(call.isDone());
        host.answerPermissions(false);
        assertEquals("denied", call.getResult().getString("foreground"));
        call = host.call("requestForeground", "{}");
        host.answerPermissions(true);
        assertEquals("granted", call.getResult().getString("foreground"));
        call = host.call("requestNotifications", "{}");
        host.answerPermissions(true);
        // Foreground was granted earlier, so after notifications are granted both read granted.
        assertEquals("{\"foreground\":\"granted\",\"notifications\":\"granted\"}", call.getResult().toString());
    }

    @Test
    public void deviceInfoSpeechAndSettings() throws Exception {
        assertEquals(35, host.call("getDeviceInfo", "{}").getResult().getInt("sdk"));
        // Text made only of whitespace counts as missing.
        assertEquals("speak: rejected invalid_argument (text required)", host.call("speak", "{\"text\":\" \"}").toString());
        final String longText = "x".repeat(250);
        assertEquals("speak: resolved {}", host.call("speak", "{\"text\":\"" + longText + "\"}").toString());
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech happens only once the engine reports a successful init, and the 250-character
        // text arrives cut to 200.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(200, shadowOf(tts).getLastSpokenText().length());
        assertEquals("stopSpeaking: resolved {}", host.call("stopSpeaking", "{}").toString());
        // stopSpeaking stops the engine.
        assertTrue(shadowOf(tts).isStopped());
        host.call("openBatterySettings", "{}");
        final Intent battery = shadowOf(host.activity.get()).getNextStartedActivity();
        // Battery settings open with the ignore-battery-optimization action.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, battery.getAction());
        host.call("openAppSettings", "{}");
        final Intent app = shadowOf(host.activity.get()).getNextStartedActivity();
        // App settings open with a package URI that names the app.
        assertEquals("package:com.ralvovia.driver", app.getDataString());
    }

    @Test
    public void keepsScreenOnWhileTracking() throws Exception {
        final int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        host.startTrip(7, creds);
        // FLAG_KEEP_SCREEN_ON is set on the activity window while tracking and is cleared once
        // stop runs.
        assertTrue((host.activity.get().getWindow().getAttributes().flags & flag) != 0);
        host.call("stop", "{}");
        assertEquals(0, host.activity.get().getWindow().getAttributes().flags & flag);
    }
}
