/*
 * Shared state for the service connections: the context to bind from, the binder that binds, the
 * handler that receives bind timeouts (message 1 with the key) after timeoutMs, and the lock that
 * guards connection callbacks.
 */
package playservices.common;

import android.content.Context;
import android.os.Handler;

import connections.ServiceBinder;

public final class ConnectionRegistry {
    public final Context context;
    public final ServiceBinder connector;
    public final Handler handler;
    public final long timeoutMs;
    public final Object lock = new Object();

    public ConnectionRegistry(Context context, ServiceBinder connector, Handler handler, long timeoutMs) {
        this.context = context;
        this.connector = connector;
        this.handler = handler;
        this.timeoutMs = timeoutMs;
    }
}
