/*
 * Bridges trip tracking to the web layer as a Capacitor plugin. start, stop and updateToken
 * persist a Session through SessionStore, purge the offline queue files and drive
 * TripLocationService, while TripState holds the shared tracking state that status and location
 * queries read. The StateListener registered in load calls back through the static helpers to push
 * fixes, status changes and the keep-screen-on flag. Status events are deduplicated by a signature
 * under emitLock, and a location event is sent live or held as one retained event on the bridge. A
 * lazily created TextToSpeech engine speaks short texts and queues one utterance during init.
 */
package com.ralvovia.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.retry.GeoFix;
import app.retry.PendingFix;
import listeners.StateListener;
import policy.UrlPolicy;

@CapacitorPlugin(
    name = "TripLocation",
    permissions = {
        @Permission(
            alias = "foreground",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        ),
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class TripLocationPlugin extends Plugin {

    // Upper bounds used by start, updateToken and speak: a longer token or plate is rejected,
    // while a longer speech text is truncated.
    private static final int MAX_TOKEN_LEN = 4096;
    private static final int MAX_PLATE_LEN = 32;
    private static final int MAX_SPEECH_LEN = 200;
    private static final String PREFS = "trip_perm_prefs";
    // Minimum gap before an unchanged, non-forced status is emitted again.
    private static final long STATUS_REEMIT_MS = 15000L;
    // 14 hours, or 50,400,000 ms. A restored session started 15 h ago is 54,000,000 ms old, so it
    // is wiped instead of resumed.
    private static final long SESSION_MAX_AGE_MS = 14L * 60L * 60L * 1000L;

    // Guards lastSignature and lastEmitAt, so that comparing and updating the dedup state happen
    // as one step across concurrent emitStatus calls.
    private final Object emitLock = new Object();
    private String lastSignature = "";
    private long lastEmitAt = 0L;

    // True while a location event is held retained by the bridge and has not yet been delivered or
    // removed. It is read and written outside any lock, hence volatile.
    private volatile boolean retainedPending = false;

    // TTS créé à la demande, libéré au destroy.
    private final Object ttsLock = new Object();
    // All five speech fields are read and written only while holding ttsLock. tts stays null until
    // the first speak call.
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private boolean ttsFailed = false;
    // At most one utterance waits for init, and a newer speak call overwrites it.
    private String pendingText;
    private String pendingLang;

    // Écran maintenu allumé tant que le suivi est actif.
    private void applyKeepScreenOn() {
        // Without an activity there is no window, so nothing is changed.
        final Activity activity = getActivity();
        if (activity == null) return;
        // Captured before posting, so the UI runnable applies the tracking value seen at call
        // time.
        final boolean on = TripState.tracking;
        try {
            // Window flags are changed on the UI thread. The runnable is queued, so off the UI
            // thread the change lands after this method returns.
            activity.runOnUiThread(() -> {
                try {
                    if (on) activity.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else activity.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (RuntimeException e) { /* fenêtre fermée */ }
            });
        } catch (RuntimeException e) { /* activité détruite */ }
    }

    // Accès statiques utilisés par l'écouteur d'état.
    public static void refreshKeepScreenOn(TripLocationPlugin plugin) {
        // These static bridges let the StateListener registered in load reach the private instance
        // methods.
        plugin.applyKeepScreenOn();
    }

    public static void clearRetainedLocation(TripLocationPlugin plugin) {
        plugin.clearRetained();
    }

    public static void dispatchLocation(TripLocationPlugin plugin, GeoFix fix) {
        plugin.deliverLocation(fix);
    }

    public static void emitStatusChange(TripLocationPlugin plugin) {
        // Non-forced, so an identical status within 15 s is suppressed.
        plugin.emitStatus(false);
    }

    public static void putReason(String reason, JSObject o) {
        // Goes through the exception-swallowing put, so a failed put leaves the object without the
        // key.
        put(o, "reason", reason);
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        applyKeepScreenOn();
        // Forced, so the 15 s dedup never hides the status sent on resume.
        emitStatus(true);
    }

    @Override
    public void load() {
        // Registers this instance with TripState. The field is cleared in handleOnDestroy, so
        // TripState drops its reference once the plugin is destroyed.
        TripState.listener = new StateListener(8, this);
        if (!TripState.tracking) {
            // Only when nothing is tracking yet: a session persisted by an earlier process is
            // resumed here.
            tryResume();
        }
        applyKeepScreenOn();
    }

    @Override
    public void handleOnDestroy() {
        TripState.listener = null;
        shutdownSpeech();
        super.handleOnDestroy();
    }

    // Libère le moteur TTS ; l'énoncé en cours est coupé.
    private void shutdownSpeech() {
        synchronized (ttsLock) {
            if (tts != null) {
                try {
                    // stop cuts the current utterance before shutdown releases the engine.
                    // ttsFailed is left as is, so a later speak builds a new engine unless an
                    // earlier init had failed.
                    tts.stop();
                    tts.shutdown();
                } catch (RuntimeException ignored) {}
                tts = null;
                ttsReady = false;
            }
        }
    }

    // ---- Reprise après kill ----

    private void tryResume() {
        // A stored session is resumed only if it is younger than SESSION_MAX_AGE_MS, its apiBase
        // still passes UrlPolicy, and fine location is still granted. Otherwise the session and
        // queue files are wiped and TripState is stopped with a reason.
        Context ctx = getContext();
        final SessionStore store = new SessionStore(ctx);
        final boolean hasFiles;
        // The existence check runs under SessionStore.LOCK, so it does not interleave with other
        // code holding that lock.
        synchronized (SessionStore.LOCK) {
            hasFiles = store.file.exists();
        }
        if (!hasFiles) return;
        final Session s = store.load();
        // A null session leaves the files in place and tracking off.
        if (s == null) return;
        // Session trop vieille ou base API non approuvée → purge, pas de reprise.
        boolean expired = s.savedAt > 0L
            && System.currentTimeMillis() - s.savedAt > SESSION_MAX_AGE_MS;
        // Passes the same debuggable flag that start uses, so resumed and new sessions are judged
        // alike.
        if (expired || !UrlPolicy.isApiBaseAllowed(s.apiBase, isDebuggable())) {
            wipe(ctx);
            TripState.stop("expired", true);
            return;
        }
        if (!foregroundGranted()) {
            wipe(ctx);
            TripState.stop("permission_revoked", true);
            return;
        }
        // TripState is set first. If the service refuses to start, the state is rolled back, but
        // the session file stays so a later load can try again.
        TripState.start(s.tripId);
        try {
            // Passes false here, whereas start passes true for a brand new trip.
            TripLocationService.start(ctx, false);
        } catch (RuntimeException e) {
            // Démarrage du service refusé : état arrêté, la session reste en place.
            TripState.stop(null, false);
        }
    }

    private static void wipe(Context ctx) {
        try {
            // A failure from clear is swallowed, so the queue files below are always deleted.
            new SessionStore(ctx).clear();
        } catch (RuntimeException ignored) {}
        final File dir = ctx.getApplicationContext().getNoBackupFilesDir();
        final File file = new File(dir, "pending_points.jsonl");
        final File tmp = new File(dir, "pending_points.jsonl.tmp");
        // Holds the same lock as PendingPointsFiles.deleteFiles, so these deletions never
        // interleave with other holders of fileLock.
        synchronized (PendingPointsFiles.fileLock) {
            file.delete();
            tmp.delete();
        }
    }

    private boolean isDebuggable() {
        // Reads FLAG_DEBUGGABLE from the app's own ApplicationInfo. The result is handed to
        // UrlPolicy.isApiBaseAllowed.
        return (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private static void put(JSObject o, String key, Object value) {
        // Any exception from put is swallowed, leaving the key absent.
        try {
            o.put(key, value);
        } catch (Exception ignored) {
        }
    }

    // ---- Permissions ----

    private SharedPreferences prefs() {
        // A private preferences file that only records which permission aliases have already been
        // requested.
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean asked(String alias) {
        return prefs().getBoolean(alias, false);
    }

    private void markAsked(String alias) {
        // apply writes to disk asynchronously, but the in-memory value is visible right away to
        // the next asked call.
        prefs().edit().putBoolean(alias, true).apply();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean foregroundGranted() {
        // Only ACCESS_FINE_LOCATION is checked, so coarse permission alone leaves foreground not
        // granted.
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean notificationsGranted() {
        // Before Android 13 notifications need no runtime permission and count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return granted(Manifest.permission.POST_NOTIFICATIONS);
    }

    // "denied" seulement après une demande déjà faite, sinon "prompt".
    private String foregroundState() {
        // For example, a permission that was never requested and is not granted reads "prompt",
        // while one refused after the callback has run reads "denied".
        if (foregroundGranted()) return "granted";
        if (asked("foreground")) return "denied";
        return "prompt";
    }

    private String notificationsState() {
        if (notificationsGranted()) return "granted";
        if (asked("notifications")) return "denied";
        return "prompt";
    }

    private JSObject buildPermissions() {
        final JSObject perms = new JSObject();
        put(perms, "foreground", foregroundState());
        put(perms, "notifications", notificationsState());
        return perms;
    }

    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(buildPermissions());
    }

    @PluginMethod
    public void requestForeground(PluginCall call) {
        if (foregroundGranted()) {
            call.resolve(buildPermissions());
            return;
        }
        // Capacitor invokes foregroundPermsCallback with this same call once the user answers.
        requestPermissionForAlias("foreground", call, "foregroundPermsCallback");
    }

    @PermissionCallback
    public void foregroundPermsCallback(PluginCall call) {
        // Marked as asked whatever the outcome. The status is forced out because permissions are
        // part of its signature.
        markAsked("foreground");
        emitStatus(true);
        call.resolve(buildPermissions());
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13, or when already granted, it resolves at once with the current states
        // and shows no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted()) {
            requestPermissionForAlias("notifications", call, "notificationsPermsCallback");
            return;
        }
        call.resolve(buildPermissions());
    }

    @PermissionCallback
    public void notificationsPermsCallback(PluginCall call) {
        markAsked("notifications");
        emitStatus(true);
        call.resolve(buildPermissions());
    }

    // ---- Positions ----

    private static JSObject locationToJs(GeoFix fix) {
        final JSObject js = new JSObject();
        // The insertion-ordered map keeps a fixed key order. Null fields become JSON null rather
        // than being dropped.
        final Map<String, Object> values = new LinkedHashMap<>();
        values.put("lat", fix.latitude);
        values.put("lng", fix.longitude);
        values.put("accuracy", fix.accuracy);
        values.put("speed", fix.speed);
        values.put("heading", fix.bearing);
        values.put("timestamp", fix.time);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            put(js, entry.getKey(), entry.getValue() != null ? entry.getValue() : JSONObject.NULL);
        }
        return js;
    }

    // Livraison directe si un listener écoute, sinon retenue par le bridge
    // (une seule position retenue à la fois).
    private void deliverLocation(GeoFix f) {
        final JSObject js = locationToJs(f);
        // With a live listener the event is sent unretained and the retained flag is cleared.
        if (hasListeners("location")) {
            retainedPending = false;
            notifyListeners("location", js, false);
            return;
        }
        // La position retenue précédente n'a pas pu être retirée : on ne
        // retient pas la nouvelle.
        if (!clearRetained() && retainedPending) return;
        // true asks the bridge to keep the event for a listener registered later.
        notifyListeners("location", js, true);
        retainedPending = true;
    }

    // Retire par réflexion la position retenue dans le champ privé de Plugin.
    private boolean clearRetained() {
        try {
            // Reads Capacitor's private retainedEventArguments field. If the field is missing or
            // not a Map, this returns false and leaves retainedPending unchanged.
            Field f = Plugin.class.getDeclaredField("retainedEventArguments");
            f.setAccessible(true);
            Object m = f.get(this);
            if (m instanceof Map) {
                ((Map) m).remove("location");
                retainedPending = false;
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @PluginMethod
    public void getLastLocation(PluginCall call) {
        GeoFix fix = null;
        if (TripState.tracking) {
            final PendingFix cache = TripState.pendingFix;
            // active and fix are read together under the cache's monitor.
            synchronized (cache) {
                if (cache.active && cache.latest != null) {
                    final long now = System.currentTimeMillis();
                    final GeoFix last = cache.latest;
                    // Position ignorée au-delà de 30 s.
                    if (now - last.time <= 30000L) {
                        fix = last;
                    }
                }
            }
        }
        final JSObject result = new JSObject();
        // When not tracking, the cache is inactive or the fix is stale, location is JSON null
        // rather than absent.
        put(result, "location", fix != null ? locationToJs(fix) : JSONObject.NULL);
        call.resolve(result);
    }

    // ---- Statut ----

    // Un statut identique n'est pas réémis avant 15 s, sauf si force.
    private void emitStatus(boolean force) {
        final JSObject json;
        synchronized (emitLock) {
            // The status is built under the lock, so the stored signature matches the JSON
            // actually emitted.
            json = buildStatus();
            final String str = json.toString();
            // The signature leaves out tripId, lastFixAt and lastPostAt, so a change in only those
            // does not count as new. For example, an equal signature 10 s after the last emit is
            // suppressed, but at 16 s it is emitted.
            final String sig = TripState.tracking
                + "|" + json.optString("state")
                + "|" + TripState.queueSize
                + "|" + TripState.lastError
                + "|" + json.optJSONObject("permissions")
                + "|" + json.optBoolean("batteryOptimized");
            final long now = System.currentTimeMillis();
            if (!force && sig.equals(lastSignature) && now - lastEmitAt < STATUS_REEMIT_MS) {
                return;
            }
            lastSignature = sig;
            lastEmitAt = now;
            if (str.length() == 0) return;
        }
        // Notifies outside the lock, so listener dispatch never holds emitLock.
        notifyListeners("statusChanged", json);
    }

    private JSObject buildStatus() {
        final boolean tracking = TripState.tracking;
        // A timestamp of zero means none and is emitted as null.
        final Long lastFixAt = TripState.lastFixAtMs > 0L ? TripState.lastFixAtMs : null;
        // lastPostAt is taken from TripState.lastPostAtMs.
        final Long lastPostAt = TripState.lastPostAtMs > 0L ? TripState.lastPostAtMs : null;
        final boolean batteryOpt = isBatteryOptimized();
        // queueSize and the queue_pending threshold are read from TripState.queueSize.
        final int queue = TripState.queueSize;
        final String state;
        // Checks run in priority order and the first match wins. For example, tracking with
        // permission but location off gives no_provider even with a queue of 5.
        if (!tracking) {
            state = "stopped";
        } else if (!foregroundGranted()) {
            state = "permission_missing";
        } else if (!isProviderAvailable()) {
            state = "no_provider";
        } else if (lastFixAt == null
            || System.currentTimeMillis() - lastFixAt > 30000L) {
            state = "waiting_signal";
        } else if (queue >= 3) {
            // Points en attente d'envoi.
            state = "queue_pending";
        } else {
            state = batteryOpt ? "battery_restricted" : "ok";
        }
        final JSObject status = new JSObject();
        put(status, "running", tracking);
        // tripId is sent only while running, otherwise null.
        put(status, "tripId", tracking ? TripState.tripId : JSONObject.NULL);
        put(status, "state", state);
        put(status, "permissions", buildPermissions());
        put(status, "batteryOptimized", batteryOpt);
        put(status, "queueSize", queue);
        put(status, "lastFixAt", lastFixAt != null ? lastFixAt : JSONObject.NULL);
        put(status, "lastPostAt", lastPostAt != null ? lastPostAt : JSONObject.NULL);
        put(status, "lastError", TripState.lastError != null ? TripState.lastError : JSONObject.NULL);
        return status;
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(buildStatus());
    }

    private boolean isProviderAvailable() {
        // With no provider registered the status always shows no_provider.
        if (TripState.noProvider) return false;
        try {
            final LocationManager lm =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // API 28+ : état global de la localisation ; avant : réseau ou GPS.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    return lm.isLocationEnabled();
                }
                if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    return false;
                }
            }
        } catch (RuntimeException ignored) {}
        // A missing LocationManager or a runtime error counts as available.
        return true;
    }

    private boolean appVisible() {
        final AppCompatActivity activity = getActivity();
        // Both STARTED and RESUMED count as visible.
        return activity != null
            && activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.STARTED) >= 0;
    }

    // ---- Suivi ----

    @PluginMethod
    public void start(PluginCall call) {
        // An absent tripId gives null. A non-numeric one gives -1 through optLong, which the next
        // check rejects.
        final Long tripId = call.getData().has("tripId") ? call.getData().optLong("tripId", -1L) : null;
        final String plate = call.getString("plate");
        final String apiBase = call.getString("apiBase");
        final String token = call.getString("token");
        // Checks run in order and the first failure rejects with its own code. Nothing is stored
        // until all of them pass.
        if (tripId == null || tripId <= 0L) {
            call.reject("tripId required", "invalid_argument");
            return;
        }
        // The plate needs a non-blank character, and its 32-character limit counts the untrimmed
        // length.
        if (plate == null || plate.trim().length() == 0 || plate.length() > MAX_PLATE_LEN) {
            call.reject("plate invalid", "invalid_argument");
            return;
        }
        if (token == null || token.length() == 0 || token.length() > MAX_TOKEN_LEN) {
            call.reject("token invalid", "invalid_argument");
            return;
        }
        final String refreshToken = call.getString("refreshToken");
        // refreshToken is optional, and it is validated only when present.
        if (refreshToken != null && !UrlPolicy.isValidRefreshToken(refreshToken)) {
            call.reject("refreshToken invalid", "invalid_argument");
            return;
        }
        if (!UrlPolicy.isApiBaseAllowed(apiBase, isDebuggable())) {
            call.reject("apiBase not allowed", "invalid_api_base");
            return;
        }
        if (!foregroundGranted()) {
            call.reject("location permission missing", "permission_missing");
            return;
        }
        // Starting is refused while the activity is below STARTED.
        if (!appVisible()) {
            call.reject("app not visible", "not_visible");
            return;
        }
        final Context ctx = getContext();
        final SessionStore store = new SessionStore(ctx);
        final String trimmedPlate = plate.trim();
        final String normalizedBase = UrlPolicy.normalizeApiBase(apiBase);
        // The same trip is already running. The session is rewritten keeping its original
        // startedAt and, when no new refresh token is given, the previous one. The offline queue
        // is left untouched.
        if (TripState.tracking && TripState.tripId == tripId) {
            // Même trajet déjà en cours : session mise à jour, file conservée.
            try {
                final Session previous = store.load();
                final long startedAt = previous != null ? previous.savedAt : System.currentTimeMillis();
                final String refresh = refreshToken != null
                    ? refreshToken
                    : (previous != null ? previous.refreshToken : null);
                store.save(new Session(token, tripId, trimmedPlate, normalizedBase, startedAt, refresh));
            } catch (Exception e) {
                call.reject("secure storage failed", "storage_failed");
                return;
            }
            try {
                // Passes false, as resume does, not true as a new trip does.
                TripLocationService.start(ctx, false);
            } catch (RuntimeException e) {
                call.reject("service start failed", "start_failed");
                return;
            }
            final JSObject result = new JSObject();
            put(result, "running", Boolean.TRUE);
            call.resolve(result);
            return;
        }
        try {
            // The session is saved before the queue is purged and TripState is started, so a
            // failed save changes nothing.
            store.save(new Session(token, tripId, trimmedPlate, normalizedBase,
                System.currentTimeMillis(), refreshToken));
        } catch (Exception e) {
            call.reject("secure storage failed", "storage_failed");
            return;
        }
        // Nouveau trajet : la file hors-ligne précédente est purgée.
        final File dir = ctx.getApplicationContext().getNoBackupFilesDir();
        final File file = new File(dir, "pending_points.jsonl");
        final File tmp = new File(dir, "pending_points.jsonl.tmp");
        synchronized (PendingPointsFiles.fileLock) {
            file.delete();
            tmp.delete();
        }
        TripState.start(tripId);
        try {
            TripLocationService.start(ctx, true);
        } catch (RuntimeException e) {
            // If the service cannot start, the session that was just saved and the queue are wiped
            // and the state is rolled back, so the next load has nothing to resume.
            wipe(ctx);
            TripState.stop(null, false);
            call.reject("service start failed", "start_failed");
            return;
        }
        final JSObject result = new JSObject();
        put(result, "running", Boolean.TRUE);
        call.resolve(result);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The session and queue are wiped first, so nothing resumes after a restart. Then the
        // service and state are stopped and any retained location is removed.
        wipe(getContext());
        TripLocationService.requestStop(null, false);
        TripState.stop(null, false);
        clearRetained();
        final JSObject result = new JSObject();
        put(result, "running", Boolean.FALSE);
        call.resolve(result);
    }

    @PluginMethod
    public void updateToken(PluginCall call) {
        final String token = call.getString("token");
        if (token == null || token.length() == 0 || token.length() > MAX_TOKEN_LEN) {
            call.reject("token invalid", "invalid_argument");
            return;
        }
        final String refreshToken = call.getString("refreshToken");
        if (refreshToken != null && !UrlPolicy.isValidRefreshToken(refreshToken)) {
            call.reject("refreshToken invalid", "invalid_argument");
            return;
        }
        try {
            // A false result from updateToken is reported as no active session, and a null
            // refreshToken is passed through as is.
            if (!new SessionStore(getContext()).updateToken(token, refreshToken)) {
                call.reject("no active session", "no_session");
                return;
            }
        } catch (Exception e) {
            call.reject("secure storage failed", "storage_failed");
            return;
        }
        // Runs only after the stored tokens were updated.
        TripLocationService.reloadSession();
        call.resolve(new JSObject());
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        final JSObject info = new JSObject();
        final String manufacturer = Build.MANUFACTURER;
        put(info, "manufacturer", manufacturer == null ? "" : manufacturer);
        final String model = Build.MODEL;
        put(info, "model", model != null ? model : "");
        put(info, "sdk", Build.VERSION.SDK_INT);
        // Always true, even if the engine later fails to initialize.
        put(info, "speech", Boolean.TRUE);
        call.resolve(info);
    }

    // ---- Synthèse vocale ----

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text");
        final String lang = call.getString("lang");
        if (text == null || text.trim().length() == 0) {
            call.reject("text required", "invalid_argument");
            return;
        }
        // Text longer than 200 characters is cut to its first 200. For example, 250 characters
        // become 200.
        if (text.length() > MAX_SPEECH_LEN) {
            text = text.substring(0, MAX_SPEECH_LEN);
        }
        synchronized (ttsLock) {
            if (ttsFailed) {
                call.reject("no speech engine", "unavailable");
                return;
            }
            // The first call creates the engine and queues the text, and onSpeechInit speaks it
            // once init succeeds.
            if (tts == null) {
                // Énoncé mis en attente jusqu'à la fin de l'initialisation.
                pendingText = text;
                pendingLang = lang;
                try {
                    tts = new TextToSpeech(getContext().getApplicationContext(), status -> onSpeechInit(status));
                } catch (RuntimeException e) {
                    // A constructor failure sets ttsFailed for good in this instance, so every
                    // later speak call is rejected.
                    ttsFailed = true;
                    call.reject("no speech engine", "unavailable");
                    return;
                }
            } else if (!ttsReady) {
                // While the engine is still initializing, the newest text replaces any waiting
                // one.
                pendingText = text;
                pendingLang = lang;
            } else {
                sayNow(text, lang);
            }
        }
        // Resolves once the text is spoken or queued, not when speech ends.
        call.resolve(new JSObject());
    }

    private void onSpeechInit(int status) {
        synchronized (ttsLock) {
            // On failure, or when the engine was already shut down and tts is null, the engine is
            // marked failed and the queued text is dropped.
            if (status != TextToSpeech.SUCCESS || tts == null) {
                ttsFailed = true;
                pendingText = null;
                return;
            }
            ttsReady = true;
            final String text = pendingText;
            if (text != null) {
                sayNow(text, pendingLang);
                pendingText = null;
            }
        }
    }

    // Langue demandée, repli sur le français si elle n'est pas disponible.
    private void sayNow(String text, String lang) {
        try {
            // A missing or empty lang uses French, and a tag the engine lacks data for also falls
            // back to French.
            final Locale locale = lang != null && lang.length() > 0 ? Locale.forLanguageTag(lang) : Locale.FRENCH;
            final int result = tts.setLanguage(locale);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                tts.setLanguage(Locale.FRENCH);
            }
            // QUEUE_FLUSH interrupts any utterance in progress. Every call uses the same utterance
            // id.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "st-nav");
        } catch (RuntimeException ignored) {}
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        synchronized (ttsLock) {
            // Also clears a queued text, so stopping during init keeps it from being spoken
            // afterwards.
            pendingText = null;
            if (tts != null && ttsReady) {
                try {
                    tts.stop();
                } catch (RuntimeException ignored) {}
            }
        }
        call.resolve(new JSObject());
    }

    // ---- Batterie / app ----

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        // Tries the battery optimization list first, then the app details page, and resolves if
        // either one starts.
        if (launch(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            || launch(appSettingsIntent())) {
            call.resolve(new JSObject());
        } else {
            call.reject("settings unavailable", "unavailable");
        }
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        if (launch(appSettingsIntent())) {
            call.resolve(new JSObject());
        } else {
            call.reject("settings unavailable", "unavailable");
        }
    }

    private boolean launch(Intent intent) {
        try {
            // Sets NEW_TASK because the activity is started from the plugin context, which need
            // not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Intent appSettingsIntent() {
        return new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null)
        );
    }

    private boolean isBatteryOptimized() {
        try {
            final PowerManager pm =
                (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            // true means the app is subject to battery optimization. An error reports false, so
            // the status can read ok instead of battery_restricted.
            return pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
