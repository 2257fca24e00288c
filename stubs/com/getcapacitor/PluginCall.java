/*
 * Stand-in for the Capacitor host's call object: the data the web layer sent to one plugin method,
 * and the one answer (resolve or reject) that the plugin gives back, possibly later.
 */
package com.getcapacitor;

public class PluginCall {
    public final String methodName;
    private final JSObject data;
    private volatile boolean done;
    private volatile JSObject result;
    private volatile String errorMessage;
    private volatile String errorCode;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
    }

    public JSObject getData() {
        return data;
    }

    // A value that is not a string reads as absent.
    public String getString(String key) {
        final Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject value) {
        if (done) return;
        result = value;
        done = true;
        notifyAll();
    }

    public synchronized void reject(String message, String code) {
        if (done) return;
        errorMessage = message;
        errorCode = code;
        done = true;
        notifyAll();
    }

    public boolean isDone() {
        return done;
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        if (!done) return methodName + ": pending";
        return errorCode != null
            ? methodName + ": rejected " + errorCode + " (" + errorMessage + ")"
            : methodName + ": resolved " + result;
    }
}
