/*
 * Stand-in for the Capacitor host's plugin base class: access to the context and activity, event
 * delivery to the web layer's listeners (an event sent with retain and no listener waits in
 * retainedEventArguments until a listener comes), permission requests by alias, and the lifecycle
 * hooks.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> eventListeners = new ConcurrentHashMap<>();
    private final Map<String, JSObject> retainedEventArguments = new ConcurrentHashMap<>();

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.reject("not implemented", "UNIMPLEMENTED");
    }

    public void handleOnResume() {
    }

    public void handleOnDestroy() {
    }

    // The web layer's addListener: a retained event for this name is handed over at once.
    public void addListener(String eventName, Consumer<JSObject> listener) {
        eventListeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
        final JSObject retained = retainedEventArguments.remove(eventName);
        if (retained != null) listener.accept(retained);
    }

    public void removeAllListeners() {
        eventListeners.clear();
    }

    public boolean hasListeners(String eventName) {
        final List<Consumer<JSObject>> listeners = eventListeners.get(eventName);
        return listeners != null && !listeners.isEmpty();
    }

    public void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    public void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        final List<Consumer<JSObject>> listeners = eventListeners.get(eventName);
        if (listeners == null || listeners.isEmpty()) {
            if (retainUntilConsumed) retainedEventArguments.put(eventName, data);
            return;
        }
        for (Consumer<JSObject> listener : listeners) listener.accept(data);
    }

    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        final CapacitorPlugin info = getClass().getAnnotation(CapacitorPlugin.class);
        if (info != null) {
            for (Permission permission : info.permissions()) {
                if (permission.alias().equals(alias)) {
                    bridge.requestPermissions(this, permission.strings(), call, callbackName);
                    return;
                }
            }
        }
        call.reject("no permission alias " + alias, "EXCEPTION");
    }
}
