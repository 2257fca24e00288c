/*
 * Holds trip status in static fields, mostly volatile, shared by the whole process. start() and
 * stop() each reset the per-trip fields and PendingFix. Then, when a StateListener is
 * registered, they push status and synced state to the TripLocationPlugin that owns it. stop() can
 * also fire a "stopped" event with the reason first.
 */
package com.ralvovia.driver;

import com.getcapacitor.JSObject;

import app.retry.PendingFix;
import listeners.StateListener;

// Process-wide trip state.
public abstract class TripState {
    public static final PendingFix stats;

    static {
        // stats starts inactive, with no sample, not dirty and a zero last time, before any trip
        // runs.
        PendingFix initial = new PendingFix();
        initial.active = false;
        initial.best = null;
        initial.accepted = false;
        initial.startedAtMs = 0L;
        stats = initial;
    }

    public static volatile boolean tracking = false;
    public static volatile long tripId = -1L;

    public static volatile long lastTimestamp = 0L;

    public static volatile long pauseOffset = 0L;

    // Why the last trip ended; only kept when the plugin was notified.
    public static volatile String stopReason = null;

    public static volatile int stopCode = 0;

    public static volatile StateListener plugin = null;

    public static volatile boolean paused = false;

    public static void start(long id) {
        tracking = true;
        tripId = id;
        // Reset the per-trip inputs so the new trip starts cold.
        lastTimestamp = 0L;
        pauseOffset = 0L;
        stopReason = null;
        stopCode = 0;
        paused = false;
        stats.reset(true);

        // plugin is read once into a local, so all three calls go to the same listener even if
        // another thread replaces it.
        StateListener listener = plugin;
        if (listener != null) {
            if (!tracking)
                TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
            TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
            TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
        }
    }

    public static void stop(String reason, boolean notifyPlugin) {
        tracking = false;
        tripId = -1L;
        stopCode = 0;
        paused = false;
        stats.reset(false);
        // With notifyPlugin false, the reason is dropped and no "stopped" event is sent, but
        // status and state are still pushed below.
        stopReason = notifyPlugin ? reason : null;

        StateListener listener = plugin;
        if (notifyPlugin && listener != null) {
            TripLocationPlugin target = (TripLocationPlugin) listener.owner;
            TripLocationPlugin.clearRetainedLocation(target);
            JSObject payload = new JSObject();
            TripLocationPlugin.putReason(reason, payload);
            target.notifyListeners("stopped", payload);
        }

        if (listener != null) {
            if (!tracking)
                TripLocationPlugin.clearRetainedLocation((TripLocationPlugin) listener.owner);
            TripLocationPlugin.emitStatusChange((TripLocationPlugin) listener.owner);
            TripLocationPlugin.refreshKeepScreenOn((TripLocationPlugin) listener.owner);
        }
    }

}
