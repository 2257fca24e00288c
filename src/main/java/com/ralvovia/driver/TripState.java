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
    public static final PendingFix pendingFix;

    static {
        // pendingFix starts inactive, with no fix, not delivered and a zero delivery time, before any
        // trip runs.
        PendingFix initial = new PendingFix();
        initial.active = false;
        initial.latest = null;
        initial.delivered = false;
        initial.deliveredAtMs = 0L;
        pendingFix = initial;
    }

    public static volatile boolean tracking = false;
    public static volatile long tripId = -1L;

    public static volatile long lastFixAtMs = 0L;

    public static volatile long lastPostAtMs = 0L;

    // Last error shown in status; stop() puts the stop reason here only when the plugin is notified.
    public static volatile String lastError = null;

    public static volatile int queueSize = 0;

    public static volatile StateListener listener = null;

    public static volatile boolean noProvider = false;

    public static void start(long id) {
        tracking = true;
        tripId = id;
        // Reset the per-trip inputs so the new trip starts cold.
        lastFixAtMs = 0L;
        lastPostAtMs = 0L;
        lastError = null;
        queueSize = 0;
        noProvider = false;
        pendingFix.reset(true);

        // The listener is read once into a local, so all three calls go to the same listener even if
        // another thread replaces it.
        StateListener listener = TripState.listener;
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
        queueSize = 0;
        noProvider = false;
        pendingFix.reset(false);
        // With notifyPlugin false, the reason is dropped and no "stopped" event is sent, but
        // status and state are still pushed below.
        lastError = notifyPlugin ? reason : null;

        StateListener listener = TripState.listener;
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
