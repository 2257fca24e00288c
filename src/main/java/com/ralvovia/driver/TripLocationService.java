/*
 * Runs a trip as a foreground service: it keeps an ongoing notification, collects location fixes
 * from Play services or, if that is unavailable, from the platform GPS and network providers,
 * queues them in order and POSTs them one at a time with a bearer token to the session's base URL.
 * After start, location updates, flushes, retries and session reloads all arrive on one
 * HandlerThread, so a single sender drains the queue. Unsent points are mirrored to a file so a
 * restarted service can resume them unless the start is marked fresh. Status is copied into
 * TripState and pushed to the plugin listener after each change. stopSessionNow is the single
 * exit: it tears down listeners, clears the stored session and queue, and stops the service.
 */
package com.ralvovia.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.WorkSource;

import androidx.core.content.ContextCompat;

import codec.PointCodec;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import compat.ChannelHelper;
import compat.ForegroundCompat;
import compat.NotificationBuilder;


import listeners.StateListener;

import app.retry.BackoffPolicy;
import app.retry.GeoFix;
import app.retry.HttpRetryRule;
import app.retry.PendingFix;
import app.retry.RetryAction;
import app.retry.RetryKind;
import app.retry.SampleHistory;
import app.retry.TimedReading;

import styles.Style;

import policy.UrlPolicy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole trip as one foreground service: location, queue, transport, session,
 * and notification.
 *
 * <p><b>Lifecycle.</b> The running instance is reachable through {@link #reloadSession}
 * and {@link #requestStop}. {@link #stopSessionNow} tears down, clears the stored
 * session, wipes the queue, and calls {@code stopSelf()}; any start after that builds
 * a fresh instance.
 *
 * <p><b>Ordering.</b> Fixes enter through a FIFO queue and are posted in order; a
 * retryable failure stops the flush and reschedules with backoff, so points are
 * never reordered.
 *
 * <p><b>Sensitive data.</b> The bearer token and refresh token are never logged and
 * never put in an error string or the notification.
 */
public class TripLocationService extends Service {

  public static final String CHANNEL_ID = "trip_tracking";
  /// Foreground-start intent extra: discard anything unsent from the previous trip.
  private static final String EXTRA_FRESH = "fresh";
  /// Live-status heartbeat (permission, session-age and provider checks).
  private static final long HEARTBEAT_MS = 30000L;
  private static final int HTTP_TIMEOUT_MS = 10000;
  private static final long LOCATION_INTERVAL_MS = 5000L;
  /// Lower limit for the delivery interval of fused updates.
  private static final long LOCATION_MIN_INTERVAL_MS = 3000L;
  public static final int NOTIFICATION_ID = 4201;
  /// Interval-based session expiry (14 hours).
  private static final long SESSION_MAX_AGE_MS = 14L * 60L * 60L * 1000L;

  /**
   * The live service, read by the static entry points; onDestroy clears it only if it still points
   * at this instance, so a newer instance is never unset by an older one.
   */
  private static volatile TripLocationService instance;

  private BackoffPolicy backoff;
  private ConnectivityManager connectivity;
  private FusedLocationProviderClient fused;
  /**
   * Volatile because other threads read it (reloadSession, onStartCommand) while startWorker
   * assigns it once the worker exists; it stays null until then, and every user checks for null.
   */
  private volatile Handler handler;
  private LocationCallback locationCallback;
  private LocationManager locationManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  private LocationListener platformListener;
  /**
   * In-memory FIFO of unsent points; head-of-queue access and bulk copies are done under its own
   * monitor.
   */
  private SampleHistory queue;
  /// Durable store for the unsent points.
  private PendingPointsFiles queueStore;
  /**
   * Volatile because onStartCommand and reload assign it while the worker reads it in flush; null
   * means no session, and flush returns at once in that case.
   */
  private volatile Session session;
  private HandlerThread thread;
  /// Durable store for the session; cleared on every stop.
  private SessionStore tokens;
  /**
   * Set once by stopSessionNow; nearly every worker step checks it first, so work queued before a
   * stop becomes a no-op.
   */
  private final AtomicBoolean stopping = new AtomicBoolean(false);
  /**
   * Both runnables are posted to the worker handler and removed by teardown; scheduleRetry removes
   * flushTask before reposting it, so at most one delayed copy is pending.
   */
  private final Runnable flushTask = new ActionRunnable(this, 0);
  private final Runnable heartbeatTask = new ActionRunnable(this, 1);
  /**
   * Guards startWorker so the worker thread and location registration are created once per
   * instance, even if onStartCommand runs again.
   */
  private boolean started = false;
  private boolean debuggable = false;
  /**
   * Wall-clock time before which flush must not send; 0 means no backoff is pending.
   */
  private long nextAttemptAtMs = 0L;
  private long lastFixAtMs = 0L;
  private long lastPostAtMs = 0L;
  /**
   * Error category shown in status; copied from lastSendError only when a retry is scheduled or a
   * point is dropped, and cleared on success.
   */
  private String lastError = null;
  /// Why the last send failed, as a safe category.
  private String lastSendError = null;
  /**
   * True when a queue file may exist on disk, so persistIfNeeded deletes it only once after the
   * queue empties.
   */
  private boolean persisted = false;
  /**
   * Allows one token refresh per run of failures; a successful POST clears it, so a second 401
   * right after a refresh stops the session instead of looping.
   */
  private boolean refreshedThisEpisode = false;
  private boolean usingFallback = false;
  private boolean gpsRegistered = false;
  private boolean networkRegistered = false;

  /**
   * These static accessors give other classes in the package access to private state and worker
   * methods; they run on the caller's thread and take no extra locking.
   */
  public static BackoffPolicy backoffOf(TripLocationService service) {
    return service.backoff;
  }

  public static Handler handlerOf(TripLocationService service) {
    return service.handler;
  }

  public static SampleHistory queueOf(TripLocationService service) {
    return service.queue;
  }

  public static PendingPointsFiles queueStoreOf(TripLocationService service) {
    return service.queueStore;
  }

  public static AtomicBoolean stoppingOf(TripLocationService service) {
    return service.stopping;
  }

  public static void clearLastError(TripLocationService service) {
    service.lastError = null;
  }

  public static void clearNextAttempt(TripLocationService service) {
    service.nextAttemptAtMs = 0L;
  }

  public static void clearPersisted(TripLocationService service) {
    service.persisted = false;
  }

  public static void flushNow(TripLocationService service) {
    service.flush();
  }

  public static void heartbeatNow(TripLocationService service) {
    service.heartbeat();
  }

  public static void deliverFix(TripLocationService service, Location location) {
    service.onFix(location);
  }

  public static void publishNow(TripLocationService service) {
    service.publish();
  }

  public static void reloadNow(TripLocationService service) {
    service.reload();
  }

  public static void startFallbackNow(TripLocationService service) {
    service.startPlatformFallback();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Publish the instance before anything else so reloadSession and requestStop can reach it
    // while this start is still being handled.
    instance = this;
    tokens = new SessionStore(this);
    queueStore = new PendingPointsFiles(this);
    queue = new SampleHistory();
    backoff = new BackoffPolicy();
    // FLAG_DEBUGGABLE sets debuggable, which later permits non-HTTPS URLs in send, refreshSession
    // and UrlPolicy.isApiBaseAllowed.
    debuggable = (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    createChannel();
  }

  @Override
  public void onDestroy() {
    if (instance == this) {
      instance = null;
    }
    // Removes callbacks and listeners before the looper quits, so nothing fires on a dead thread;
    // quitSafely still lets messages already due run.
    teardown();
    HandlerThread thread = this.thread;
    if (thread != null) {
      thread.quitSafely();
      this.thread = null;
    }
    // When the system destroys the service without stopSessionNow, tracking is marked stopped with
    // no reason and no report, while the stored session stays on disk.
    if (!stopping.get() && TripState.tracking) {
      TripState.stop(null, false);
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // "Fresh" discards anything unsent from the previous trip.
    boolean fresh = intent != null && intent.getBooleanExtra(EXTRA_FRESH, false);
    try {
      // Foreground promotion comes first on every path, even the ones that stop right after,
      // because a service started for the foreground must call startForeground promptly; a
      // RuntimeException here is treated as a missing permission.
      Notification notification = buildNotification();
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        ForegroundCompat.start34(this, notification);
      } else if (sdk >= Build.VERSION_CODES.Q) {
        ForegroundCompat.start29(this, notification);
      } else {
        this.startForeground(NOTIFICATION_ID, notification);
      }
    } catch (RuntimeException e) {
      stopSessionNow("permission_revoked", true);
      return Service.START_NOT_STICKY;
    }
    // With the fine-location permission missing, the session ends before any session is loaded or
    // any worker is started.
    if (!hasForegroundPermission()) {
      stopSessionNow("permission_revoked", true);
      return Service.START_NOT_STICKY;
    }
    Session loaded = tokens.load();
    long now = System.currentTimeMillis();
    // Two independent checks; either failing means there is no valid session.
    if (loaded != null && UrlPolicy.isApiBaseAllowed(loaded.apiBase, debuggable)) {
      long savedAt = loaded.savedAt;
      // A savedAt of 0 or less means no age limit; otherwise, for example, a session started
      // 15 hours ago (54,000,000 ms, above the 50,400,000 ms limit) falls through to
      // stopSessionNow("expired").
      if (savedAt <= 0L || now - savedAt <= SESSION_MAX_AGE_MS) {
        session = loaded;
        // Re-assert tracking only on ownership change.
        if (!TripState.tracking || TripState.tripId != loaded.tripId) {
          TripState.start(loaded.tripId);
        }
        // Only the first valid start builds the worker and reads the fresh flag directly; every
        // start returns START_NOT_STICKY, so the system never restarts the service by itself after
        // a kill.
        if (!started) {
          started = true;
          startWorker(fresh);
          return Service.START_NOT_STICKY;
        }
        // On an already running instance, a fresh start is handed to the worker thread so the
        // queue is changed only there; without a handler it is ignored.
        if (fresh) {
          Handler handler = this.handler;
          if (handler != null) {
            handler.post(new ActionRunnable(this, 3));
          }
        }
        return Service.START_NOT_STICKY;
      }
    }
    // Reached when nothing is stored, the base URL fails UrlPolicy.isApiBaseAllowed, or the session is
    // older than SESSION_MAX_AGE_MS.
    stopSessionNow("expired", true);
    return Service.START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private Notification buildNotification() {
    Intent intent = new Intent(this, MainActivity.class);
    // SINGLE_TOP reuses an existing MainActivity at the top instead of stacking a new one;
    // NEW_TASK allows starting from a notification, which has no activity context.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent activity = PendingIntent.getActivity(
        this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
    builder.notification.icon = R.drawable.ic_stat_bus;
    builder.contentTitle = NotificationBuilder.text(getString(R.string.notification_title));
    builder.contentText = NotificationBuilder.text(getString(R.string.notification_text));
    Style style = new Style(14);
    style.text = NotificationBuilder.text(getString(R.string.notification_text));
    builder.setStyle(style);
    // Ongoing keeps the notification from being swiped away while tracking; only-alert-once stops
    // rebuilds from sounding again.
    builder.addFlag(Notification.FLAG_ONGOING_EVENT);
    builder.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
    builder.category = Notification.CATEGORY_SERVICE;
    builder.priority = Notification.PRIORITY_LOW;
    builder.visibility = Notification.VISIBILITY_PUBLIC;
    builder.contentIntent = activity;
    return builder.build();
  }

  private void createChannel() {
    // Notification channels exist only on API 26 and above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) return;
    ChannelHelper.ensureSupported();
    NotificationChannel channel = ChannelHelper.newChannel(getString(R.string.notification_channel_name));
    ChannelHelper.apply(channel);
    manager.createNotificationChannel(channel);
  }

  private boolean hasForegroundPermission() {
    return ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean isGmsAvailable() {
    boolean available = false;
    try {
      // A result of 0 counts as available; any other result, or any Throwable such as a missing
      // class, leaves available false and leads to the platform providers.
      if (GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this,
          GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
        available = true;
      }
    } catch (Throwable e) {
      // No Play services (or the SDK is unresolvable): use the platform fallback.
    }
    return available;
  }

  private void publish() {
    if (stopping.get()) return;
    // Zero means "never happened", so those timestamps leave the TripState values untouched, while
    // lastError is always copied, including null, which clears a stale error.
    Long fixAt = lastFixAtMs > 0L ? Long.valueOf(lastFixAtMs) : null;
    Long postAt = lastPostAtMs > 0L ? Long.valueOf(lastPostAtMs) : null;
    String error = lastError;
    int queued = queue.size();
    if (fixAt != null) {
      TripState.lastFixAtMs = fixAt;
    }
    if (postAt != null) {
      TripState.lastPostAtMs = postAt;
    }
    TripState.lastError = error;
    TripState.queueSize = queued;
    StateListener listener = TripState.listener;
    if (listener != null) {
      // Each status change calls the plugin in this order: clear retained state if tracking ended,
      // update keep-screen-on, then emit status; registerPlatformProviders repeats the same
      // sequence.
      if (!TripState.tracking) {
        TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
      }
      TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
      TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
    }
  }

  private void onFix(Location location) {
    // Fixes that arrive after a stop or before a session exists are dropped, not queued.
    if (stopping.get() || session == null || location == null) return;
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    // Belt-and-suspenders against impossible coordinates from a misbehaving
    // provider — never enqueue them.
    if (Double.isNaN(latitude) || Double.isNaN(longitude)
        || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0) {
      return;
    }
    long now = System.currentTimeMillis();
    long time = location.getTime();
    // Trust the fix time only when it is within ten minutes of the device clock.
    long recordedAt = (time > 0L && Math.abs(now - time) <= 10L * 60L * 1000L) ? time : now;
    // Speed comes in m/s and is stored in km/h, so 10 m/s becomes 36 km/h; missing speed, bearing
    // or accuracy is queued as 0.0.
    double speedKmh = location.hasSpeed() ? location.getSpeed() * 3.6 : 0.0;
    double bearing = location.hasBearing() ? location.getBearing() : 0.0;
    double accuracy = location.hasAccuracy() ? location.getAccuracy() : 0.0;
    queue.add(new TimedReading(latitude, longitude, speedKmh, bearing, accuracy, recordedAt));
    lastFixAtMs = now;
    // Live stats: last-wins handoff to the plugin, throttled to one delivery per second.
    GeoFix fix = new GeoFix(latitude, longitude,
        location.hasAccuracy() ? Double.valueOf(location.getAccuracy()) : null,
        location.hasSpeed() ? Double.valueOf(location.getSpeed()) : null,
        location.hasBearing() ? Double.valueOf(location.getBearing()) : null,
        recordedAt);
    PendingFix pending = TripState.pendingFix;
    boolean deliver;
    // pending.latest is always replaced while delivery is active; delivery happens at most once
    // per second, so a fix at 400 ms after the last delivery is only stored, and the next fix at
    // or after 1000 ms goes out.
    synchronized (pending) {
      if (!pending.active) {
        deliver = false;
      } else {
        pending.latest = fix;
        long deliveredNow = System.currentTimeMillis();
        if (pending.delivered && deliveredNow - pending.deliveredAtMs < 1000L) {
          deliver = false;
        } else {
          pending.delivered = true;
          pending.deliveredAtMs = deliveredNow;
          deliver = true;
        }
      }
    }
    if (deliver) {
      StateListener listener = TripState.listener;
      if (listener != null) {
        TripLocationPlugin.dispatchLocation((TripLocationPlugin) listener.owner, fix);
      }
    }
    // Every fix tries a send at once; during backoff flush only publishes, and the new point waits
    // in memory for the scheduled flush.
    flush();
  }

  private void flush() {
    if (stopping.get()) return;
    // Returns before the loop, and so before persistIfNeeded, while a retry is pending.
    if (System.currentTimeMillis() < nextAttemptAtMs) {
      publish();
      return;
    }
    // We run sequentially on the worker, so only one POST is ever in flight.
    boolean waiting = false;
    while (!stopping.get() && !waiting) {
      Session current = session;
      if (current == null) return;
      TimedReading point;
      // The lock covers only prune and peek, not the network call, so stopSessionNow on another
      // thread can clear the queue while a POST is in flight.
      synchronized (queue) {
        queue.prune();
        point = queue.entries.peekFirst();
      }
      // The loop ends normally only when the queue is empty; every failure branch either returns
      // or sets waiting.
      if (point == null) break;
      HttpRetryRule result = send(current, point);
      // A stop during the request has already wiped the queue and files, so the result is
      // discarded rather than acted on.
      if (stopping.get()) return;

      // Branches on the numeric kind that RetryKind.fromCode derives from the send result; any kind not
      // handled below falls through to backoff.
      int kind = RetryKind.fromCode(result.code);
      if (kind == 0) {
        // POST succeeded: the point leaves the queue and the backoff resets.
        queue.remove(point);
        lastPostAtMs = System.currentTimeMillis();
        synchronized (backoff) {
          // Resetting the attempts makes the next failure start from the first backoff delay
          // again.
          backoff.attempts = 0;
        }
        nextAttemptAtMs = 0L;
        lastError = null;
        refreshedThisEpisode = false;
        continue;
      }
      if (kind == 2) {
        // Transient failure: keep the point and honor Retry-After.
        scheduleRetry(result.delayMs);
        waiting = true;
        continue;
      }
      if (kind == 3) {
        // The point is dropped and the next one is tried.
        queue.remove(point);
        lastError = lastSendError;
        continue;
      }
      if (kind == 4) {
        // Any non-401 kind-4 result ends the session with its category as the stop reason, for
        // example "http_403".
        if (!"http_401".equals(result.reason)) {
          stopSessionNow(result.reason, true);
          return;
        }
        boolean canRefresh = current.refreshToken != null;
        RetryAction action = canRefresh && !refreshedThisEpisode
            ? RetryAction.REFRESH_NOW
            : RetryAction.STOP_AND_WIPE;
        if (action != RetryAction.REFRESH_NOW) {
          stopSessionNow(result.reason, true);
          return;
        }
        // refreshSession replaces session on success, so the continue re-reads it and resends the
        // same head point with the new token.
        RetryAction outcome = refreshSession(current);
        if (stopping.get()) return;
        if (outcome == RetryAction.STORE_AND_RETRY) {
          refreshedThisEpisode = true;
          continue;
        }
        // STOP_AND_WIPE, or any other outcome that is neither a stored token nor a backoff, ends
        // the session with the original error as reason.
        if (outcome != RetryAction.RETRY_BACKOFF) {
          stopSessionNow(result.reason, true);
          return;
        }
        scheduleRetry(backoff.nextDelay());
        waiting = true;
        continue;
      }
      scheduleRetry(backoff.nextDelay());
      waiting = true;
    }
    // The file is rewritten after every loop, success or backoff, so the on-disk queue follows the
    // in-memory one.
    persistIfNeeded();
    publish();
  }

  private void persistIfNeeded() {
    if (stopping.get()) return;
    // The snapshot is taken under the queue lock and written under the file lock, so the two locks
    // are never held together.
    if (queue.size() > 0) {
      List<TimedReading> points;
      synchronized (queue) {
        queue.prune();
        points = new ArrayList<>(queue.entries);
      }
      synchronized (PendingPointsFiles.fileLock) {
        // prune may have emptied the snapshot; both files are then deleted instead of an empty
        // file being written.
        if (points.isEmpty()) {
          queueStore.pendingPointsFile.delete();
          queueStore.pendingTmpFile.delete();
        } else {
          try {
            // Write to the temporary file first, then move it over the real one.
            FileOutputStream out = new FileOutputStream(queueStore.pendingTmpFile, false);
            try {
              StringBuilder builder = new StringBuilder();
              for (TimedReading point : points) {
                try {
                  // A point that PointCodec cannot encode is left out of the file but stays in
                  // memory.
                  builder.append(PointCodec.encodeLine(point));
                  builder.append('\n');
                } catch (IllegalArgumentException ignored) {
                }
              }
              out.write(builder.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
              out.close();
            }
            // If rename fails because the target exists, the old file is deleted and the rename
            // tried once more; an IOException leaves the previous file as it was.
            if (!queueStore.pendingTmpFile.renameTo(queueStore.pendingPointsFile)) {
              queueStore.pendingPointsFile.delete();
              queueStore.pendingTmpFile.renameTo(queueStore.pendingPointsFile);
            }
          } catch (IOException ignored) {
          }
        }
      }
      // Set even when the write failed, so the files are still deleted once the queue empties.
      persisted = true;
      return;
    }
    if (persisted) {
      // Runs only on the transition to an empty queue; later calls with an empty queue skip disk
      // access.
      queueStore.deleteFiles();
      persisted = false;
    }
  }

  private HttpRetryRule send(Session current, TimedReading point) {
    HttpURLConnection connection = null;
    try {
      URL url = new URL(UrlPolicy.normalizeApiBase(current.apiBase).concat("/driver/location"));
      // HTTPS-only in release. HTTP accepted only in debug for a local dev backend.
      if (!"https".equals(url.getProtocol()) && !debuggable) {
        lastSendError = "network";
        return HttpRetryRule.giveUp();
      }
      connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      connection.setInstanceFollowRedirects(false); // POST must never be followed.
      connection.setUseCaches(false);
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + current.token);
      // Fixed-length streaming sends the exact byte count as Content-Length instead of chunking,
      // and the body length is measured in UTF-8 bytes, not characters.
      byte[] body = PointCodec.encodeBody(current.plate, point).getBytes(StandardCharsets.UTF_8);
      connection.setFixedLengthStreamingMode(body.length);
      OutputStream out = connection.getOutputStream();
      try {
        out.write(body);
      } finally {
        out.close();
      }
      int code = connection.getResponseCode();
      // Retry-After is read before draining; HttpRetryRule.fromResponse turns it and the status
      // code into the kind and delay that flush branches on.
      String retryAfter = connection.getHeaderField("Retry-After");
      // 4xx and 5xx bodies come from the error stream, where getInputStream would throw; either
      // one may be null, which drain accepts.
      drain(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
      // Record a safe category at most; the body is drained, never stored or parsed.
      lastSendError = (code < 200 || code >= 300) ? ("http_" + code) : null;
      return HttpRetryRule.fromResponse(retryAfter, code);
    } catch (IOException e) {
      // Generic: the message must not carry the URL or any payload fragment.
      lastSendError = "network";
      return HttpRetryRule.giveUp();
    } catch (RuntimeException e) {
      // Any other client failure must never escape the worker.
      lastSendError = "network";
      return HttpRetryRule.giveUp();
    } finally {
      // disconnect runs on every path, including the early give-up, where connection is still null
      // and is skipped.
      if (connection != null) connection.disconnect();
    }
  }

  private RetryAction refreshSession(Session current) {
    // An unusable refresh token never leaves the device; the caller stops and wipes the session.
    if (!UrlPolicy.isValidRefreshToken(current.refreshToken)) {
      return RetryAction.STOP_AND_WIPE;
    }
    HttpURLConnection connection = null;
    boolean failed = false;
    boolean valid = false;
    int code = -1;
    String newToken = null;
    String newRefresh = null;
    try {
      URL url = new URL(UrlPolicy.normalizeApiBase(current.apiBase).concat("/auth/device/refresh"));
      if (!"https".equals(url.getProtocol()) && !debuggable) {
        failed = true;
      } else {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // The refresh token is placed into the JSON literal as is, with no escaping; the
        // isValidRefreshToken check above is the only gate on its content.
        byte[] body = ("{\"refresh_token\":\"" + current.refreshToken + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        try {
          out.write(body);
        } finally {
          out.close();
        }
        code = connection.getResponseCode();
        if (code >= 200 && code < 300) {
          // The body is cut at 16 KiB and parsed as is; a parse error sets failed, which maps to
          // RETRY_BACKOFF.
          JSONObject json = new JSONObject(readBounded(connection.getInputStream()));
          // "token" present-but-null must not parse as success.
          if (!json.isNull("token") && !json.isNull("refresh_token")) {
            // Both fields must be non-empty and pass the checks; a 2xx without them leaves valid
            // false, which becomes a retry, not a stop.
            String token = json.optString("token", "");
            String refresh = json.optString("refresh_token", "");
            // Validate both secrets before anything persists.
            if (token != null && token.length() > 0 && token.length() <= 4096
                && UrlPolicy.isValidRefreshToken(refresh)) {
              newToken = token;
              newRefresh = refresh;
              valid = true;
            }
          }
        } else {
          drain(connection.getErrorStream());
        }
      }
    } catch (JSONException e) {
      // A malformed body is a transient payload problem, not an auth signal.
      failed = true;
    } catch (IOException e) {
      failed = true;
    } catch (RuntimeException e) {
      failed = true;
    } finally {
      if (connection != null) connection.disconnect();
    }
    // Only 401 or 403 from the refresh endpoint ends the session; network errors, other status
    // codes and unusable 2xx bodies all mean backoff.
    RetryAction outcome;
    if (failed) {
      outcome = RetryAction.RETRY_BACKOFF;
    } else if (code >= 200 && code < 300) {
      outcome = valid ? RetryAction.STORE_AND_RETRY : RetryAction.RETRY_BACKOFF;
    } else if (code == 401 || code == 403) {
      outcome = RetryAction.STOP_AND_WIPE;
    } else {
      outcome = RetryAction.RETRY_BACKOFF;
    }
    if (outcome == RetryAction.STORE_AND_RETRY) {
      // Trip, bus, base URL and savedAt are carried over unchanged, so a refresh never extends
      // the 14-hour session limit.
      Session refreshed = new Session(
          newToken,
          current.tripId,
          current.plate,
          current.apiBase,
          current.savedAt,
          newRefresh);
      session = refreshed;
      // The new session is used in memory even if saving fails, and it is not saved once a stop
      // has begun, so a cleared store is not written again.
      if (!stopping.get()) {
        try {
          tokens.save(refreshed);
        } catch (Exception ignored) {
        }
      }
    } else if (outcome == RetryAction.RETRY_BACKOFF) {
      // The category replaces the original send error, so scheduleRetry shows "refresh_failed" as
      // lastError.
      lastSendError = "refresh_failed";
    }
    return outcome;
  }

  private void scheduleRetry(long delayMs) {
    // Example: a delay of 4000 ms at time T blocks sends until T+4000; flushes triggered by fixes
    // before then only publish.
    nextAttemptAtMs = System.currentTimeMillis() + delayMs;
    lastError = lastSendError;
    Handler handler = this.handler;
    if (handler != null) {
      // Removing first keeps a single pending flush, so overlapping failures do not stack retries.
      handler.removeCallbacks(flushTask);
      handler.postDelayed(flushTask, delayMs);
    }
  }

  /// Reads and discards at most 8 KiB of a response, then closes it.
  private static void drain(InputStream stream) {
    if (stream == null) return;
    try {
      byte[] buf = new byte[1024];
      int total = 0;
      // The check runs before each read and each read takes at most 1024 bytes, so no more than
      // 8192 bytes are ever read.
      while (total < 8192) {
        int read = stream.read(buf);
        if (read <= 0) break;
        total += read;
      }
    } catch (IOException ignored) {
    } finally {
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    }
  }

  /// Reads at most 16 KiB of a response as UTF-8, then closes it.
  private static String readBounded(InputStream stream) throws IOException {
    // A missing stream gives an empty string, which JSONObject rejects, so refreshSession treats
    // it as failed.
    if (stream == null) return "";
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int total = 0;
      while (total < 16384) {
        int read = stream.read(buf);
        if (read <= 0) break;
        out.write(buf, 0, read);
        total += read;
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      stream.close();
    }
  }

  private void registerNetworkCallback() {
    try {
      connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) return;
      // Registration failure leaves networkCallback null, which teardown then skips.
      NetworkAvailabilityCallback callback = new NetworkAvailabilityCallback(this);
      networkCallback = callback;
      connectivity.registerDefaultNetworkCallback(callback);
    } catch (RuntimeException e) {
      // A failed registration (e.g. a denied ACCESS_NETWORK_STATE) must not stop the trip.
      networkCallback = null;
    }
  }

  private void startPlatformFallback() {
    // The usingFallback flag makes this run once per instance; the fused callback is removed first
    // so the two sources never feed the queue together.
    if (usingFallback || stopping.get()) return;
    usingFallback = true;
    FusedLocationProviderClient fused = this.fused;
    if (fused != null) {
      LocationCallback locationCallback = this.locationCallback;
      if (locationCallback != null) {
        try {
          fused.removeLocationUpdates(locationCallback);
        } catch (RuntimeException ignored) {
        }
        this.locationCallback = null;
      }
    }
    registerPlatformProviders();
  }

  private void registerPlatformProviders() {
    if (stopping.get()) return;
    Handler handler = this.handler;
    if (handler == null) return;
    boolean noProvider = false;
    try {
      if (locationManager == null) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      }
      LocationManager manager = locationManager;
      // With no LocationManager, the no-provider status is raised once and the method returns
      // without registering anything.
      if (manager == null) {
        // This device exposes no platform provider at all.
        if (!TripState.noProvider) {
          TripState.noProvider = true;
          StateListener listener = TripState.listener;
          if (listener != null) {
            if (!TripState.tracking) {
              TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
            }
            TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
            TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
          }
        }
        return;
      }
      if (platformListener == null) {
        platformListener = new LocationUpdateListener(this);
      }
      // The registered flags keep a provider from being registered twice; disabled providers are
      // retried by the heartbeat. Updates arrive on the worker looper every 5 s with a 0 m minimum
      // distance.
      if (!gpsRegistered && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0.0F,
            platformListener, handler.getLooper());
        gpsRegistered = true;
      }
      if (!networkRegistered && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL_MS, 0.0F,
            platformListener, handler.getLooper());
        networkRegistered = true;
      }
      boolean none = !gpsRegistered && !networkRegistered;
      // Listeners are called only when the no-provider state actually changes, not on every
      // heartbeat retry.
      if (TripState.noProvider != none) {
        TripState.noProvider = none;
        StateListener listener = TripState.listener;
        if (listener != null) {
          if (!TripState.tracking) {
            TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
          }
          TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
          TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
        }
      }
    } catch (SecurityException e) {
      // The location grant was revoked mid-trip: end the session.
      stopSessionNow("permission_revoked", true);
    } catch (RuntimeException e) {
      // The provider vanished: record whether anything is still registered.
      if (!gpsRegistered && !networkRegistered) {
        noProvider = true;
      }
      if (TripState.noProvider != noProvider) {
        TripState.noProvider = noProvider;
        StateListener listener = TripState.listener;
        if (listener != null) {
          if (!TripState.tracking) {
            TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
          }
          TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
          TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
        }
      }
    }
  }

  private void reload() {
    if (stopping.get()) return;
    // A missing stored session leaves the current one in place rather than clearing it.
    Session loaded = tokens.load();
    if (loaded != null) {
      session = loaded;
    }
  }

  /**
   * The reload is posted to the worker so the session is replaced on the thread that reads it in
   * flush; if there is no instance or no worker yet, nothing happens.
   */
  public static void reloadSession() {
    TripLocationService instance = TripLocationService.instance;
    if (instance != null) {
      Handler handler = instance.handler;
      if (handler != null) {
        handler.post(new ActionRunnable(instance, 2));
      }
    }
  }

  /**
   * Runs stopSessionNow on the caller's thread; with no live instance the call does nothing.
   */
  public static void requestStop(String reason, boolean reportStop) {
    TripLocationService instance = TripLocationService.instance;
    if (instance != null) {
      instance.stopSessionNow(reason, reportStop);
    }
  }

  public static void start(Context context, boolean fresh) {
    Intent intent = new Intent(context, TripLocationService.class);
    intent.putExtra(EXTRA_FRESH, fresh);
    // From API 26 the start goes through startForegroundService; older versions use a plain
    // startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ContextCompat.startForegroundService(context, intent);
      return;
    }
    context.startService(intent);
  }

  private void heartbeat() {
    if (stopping.get()) return;
    if (!hasForegroundPermission()) {
      stopSessionNow("permission_revoked", true);
      return;
    }
    Session current = session;
    // The same 14-hour check as onStartCommand, applied every 30 s so a long-running trip ends on
    // time.
    if (current != null && current.savedAt > 0L
        && System.currentTimeMillis() - current.savedAt > SESSION_MAX_AGE_MS) {
      stopSessionNow("expired", true);
      return;
    }
    // Retries only the fallback providers that are not yet registered, for example GPS turned on
    // after the trip started.
    if (usingFallback && (!gpsRegistered || !networkRegistered)) {
      registerPlatformProviders();
      if (stopping.get()) return;
    }
    // A flush is started only when points are waiting and no backoff is pending; otherwise only
    // status is published.
    if (queue.size() > 0 && System.currentTimeMillis() >= nextAttemptAtMs) {
      flush();
    } else {
      publish();
    }
    Handler handler = this.handler;
    if (handler != null) {
      // The heartbeat reschedules itself; after a stop the earlier returns skip this, so the chain
      // ends.
      handler.postDelayed(heartbeatTask, HEARTBEAT_MS);
    }
  }

  private void stopSessionNow(String reason, boolean reportStop) {
    // compareAndSet lets only the first caller proceed, even with calls from the main thread and
    // the worker at once.
    if (!stopping.compareAndSet(false, true)) return;
    // Listeners are removed before the queue is wiped so no new fix is queued during cleanup.
    teardown();
    try {
      // A failure to clear the stored session is ignored so the rest of the shutdown still runs.
      tokens.clear();
    } catch (RuntimeException ignored) {
    }
    synchronized (queue) {
      queue.entries.clear();
    }
    queueStore.deleteFiles();
    // Clearing session makes any flush still running return at its next check.
    session = null;
    TripState.stop(reason, reportStop);
    try {
      // The notification is removed before stopSelf; a RuntimeException here does not block the
      // stop.
      stopForeground(Service.STOP_FOREGROUND_REMOVE);
    } catch (RuntimeException ignored) {
    }
    stopSelf();
  }

  private void teardown() {
    Handler handler = this.handler;
    if (handler != null) {
      handler.removeCallbacks(flushTask);
      handler.removeCallbacks(heartbeatTask);
    }
    FusedLocationProviderClient fused = this.fused;
    if (fused != null) {
      LocationCallback locationCallback = this.locationCallback;
      if (locationCallback != null) {
        // Each removal ignores RuntimeException and clears the field, so calling teardown again is
        // harmless.
        try {
          fused.removeLocationUpdates(locationCallback);
        } catch (RuntimeException ignored) {
        }
        this.locationCallback = null;
      }
    }
    LocationManager locationManager = this.locationManager;
    if (locationManager != null) {
      LocationListener platformListener = this.platformListener;
      if (platformListener != null) {
        try {
          locationManager.removeUpdates(platformListener);
        } catch (RuntimeException ignored) {
        }
        this.platformListener = null;
      }
    }
    ConnectivityManager connectivity = this.connectivity;
    if (connectivity != null) {
      ConnectivityManager.NetworkCallback networkCallback = this.networkCallback;
      if (networkCallback != null) {
        try {
          connectivity.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
        }
        this.networkCallback = null;
      }
    }
  }

  private void startWorker(boolean fresh) {
    // The worker thread owns the looper that all handler work and location updates run on.
    thread = new HandlerThread("trip-location");
    thread.start();
    handler = new Handler(thread.getLooper());

    // Restored points go into the queue before any location source is registered, so older points
    // stay ahead of new fixes.
    if (!fresh) {
      // Restore the points left unsent by the previous run.
      List<TimedReading> restored;
      synchronized (PendingPointsFiles.fileLock) {
        if (!queueStore.pendingPointsFile.exists()) {
          restored = new ArrayList<>();
        } else {
          try {
            FileInputStream in = new FileInputStream(queueStore.pendingPointsFile);
            try {
              ByteArrayOutputStream out = new ByteArrayOutputStream();
              byte[] buf = new byte[4096];
              while (true) {
                int read = in.read(buf);
                if (read <= 0) break;
                out.write(buf, 0, read);
              }
              // The whole file is read and decoded as lines; an IOException leaves an empty
              // restore instead of failing the start.
              restored = PointCodec.decodeLines(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } finally {
              in.close();
            }
          } catch (IOException e) {
            restored = new ArrayList<>();
          }
        }
      }
      for (TimedReading point : restored) {
        queue.add(point);
      }
    } else {
      // Explicit new trip: discard anything left over from the previous trip.
      queueStore.deleteFiles();
    }
    boolean exists;
    synchronized (PendingPointsFiles.fileLock) {
      exists = queueStore.pendingPointsFile.exists();
    }
    // Tracks whether a file exists after the restore or the fresh delete, so persistIfNeeded will
    // remove it once the queue is empty.
    persisted = exists;

    registerNetworkCallback();

    boolean playServicesRegistered = false;
    boolean gmsAvailable = isGmsAvailable();
    if (gmsAvailable) {
      try {
        fused = LocationServices.getFusedLocationProviderClient(this);
        // High-accuracy updates every 5000 ms, delivered no more often than every 3000 ms.
        LocationRequest request = new LocationRequest(
            LocationRequest.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS,
            Math.min(LOCATION_MIN_INTERVAL_MS, LOCATION_INTERVAL_MS),
            Math.max(0L, LOCATION_INTERVAL_MS),
            Long.MAX_VALUE,
            Long.MAX_VALUE,
            Integer.MAX_VALUE,
            0.0F,
            false,
            -1L,
            0,
            0,
            false,
            new WorkSource(null),
            null);
        ServiceBridge callback = new ServiceBridge(this);
        locationCallback = callback;
        Looper looper = thread.getLooper();
        fused.requestLocationUpdates(request, callback, looper)
            .addOnCompleteListener(new StateListener(9, this));
        playServicesRegistered = true;
      } catch (SecurityException e) {
        stopSessionNow("permission_revoked", true);
        return;
      } catch (RuntimeException | LinkageError e) {
        // Play services failed to register: use the platform fallback.
      }
    }
    if (!playServicesRegistered) {
      startPlatformFallback();
      if (stopping.get()) return;
    }

    // The first heartbeat runs 30 s after start; the immediate flush sends any restored points
    // without waiting for a fix.
    handler.postDelayed(heartbeatTask, HEARTBEAT_MS);
    handler.post(flushTask);
    publish();
  }
}
