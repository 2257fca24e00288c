/*
 * Stand-in for the Capacitor host's bridge: it makes and loads each plugin, runs a plugin's
 * @PluginMethod by name with the web layer's JSON, asks the activity for an alias's permissions and
 * calls the plugin's @PermissionCallback by name once they are answered, and forwards resume and
 * destroy.
 */
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final AppCompatActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Object[]> permissionRequests = new HashMap<>();
    private int nextRequestCode = 9000;

    /**
     * Capacitor's Bridge is built through its Builder and also sets up a WebView; this stub takes
     * only the activity and the plugin classes, and makes and loads each plugin right here.
     */
    public Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> type : pluginClasses) {
            final CapacitorPlugin info = type.getAnnotation(CapacitorPlugin.class);
            final Plugin plugin;
            try {
                plugin = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plugin " + type.getName(), e);
            }
            plugin.bridge = this;
            plugins.put(info != null ? info.name() : type.getSimpleName(), plugin);
            plugin.load();
        }
    }

    public Context getContext() {
        return activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    // Runs the plugin method as the web layer's call would; a throw rejects the call.
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        final PluginCall call = new PluginCall(methodName, data);
        final Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin " + pluginName + " is not registered", "UNIMPLEMENTED");
            return call;
        }
        final Method method;
        try {
            method = plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            call.reject("method " + methodName + " not found", "UNIMPLEMENTED");
            return call;
        }
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("method " + methodName + " is not a plugin method", "UNIMPLEMENTED");
            return call;
        }
        // Runs the method at once on the caller's thread, whereas Capacitor posts plugin calls to
        // its own background handler thread.
        invoke(plugin, method, call);
        return call;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), "EXCEPTION");
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), "EXCEPTION");
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callback) {
        final int code;
        synchronized (permissionRequests) {
            code = nextRequestCode++;
            permissionRequests.put(code, new Object[] {plugin, call, callback});
        }
        activity.requestPermissions(permissions, code);
    }

    /**
     * Only the request code is used here; the grant results are dropped, so the callback runs
     * whether or not anything was granted.
     */
    public void onRequestPermissionsResult(int requestCode) {
        final Object[] request;
        synchronized (permissionRequests) {
            request = permissionRequests.remove(requestCode);
        }
        if (request == null) return;
        final Plugin plugin = (Plugin) request[0];
        final PluginCall call = (PluginCall) request[1];
        try {
            final Method method = plugin.getClass().getMethod((String) request[2], PluginCall.class);
            if (!method.isAnnotationPresent(PermissionCallback.class)) {
                call.reject("no permission callback " + request[2], "EXCEPTION");
                return;
            }
            invoke(plugin, method, call);
        } catch (NoSuchMethodException e) {
            call.reject("no permission callback " + request[2], "EXCEPTION");
        }
    }

    public void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    public void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
