/*
 * Tracks one bound service for a ConnectionKey and passes its connection callbacks on to the
 * registered listeners. bind() builds the intent, binds through the owner's ServiceBinder and
 * schedules a timeout message on the owner's handler. The connect and disconnect callbacks cancel
 * that message and update the binder, component and state under the owner's lock. state moves from
 * 2 (initial or disconnected) to 3 while binding, and to 1 once connected.
 */
package playservices.common;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.concurrent.Executor;

import compat.VmPolicyCompat;
import core.ConnectionStatus;

public final class ServiceConnectionHolder implements ServiceConnection {
    public final ConnectionKey key;
    public final HashMap<Object, ServiceConnection> listeners;
    public int state;
    public IBinder binder;
    public ComponentName componentName;
    public final ConnectionRegistry owner;
    public boolean bound;

    public ServiceConnectionHolder(ConnectionRegistry owner, ConnectionKey connectionKey) {
        this.owner = owner;
        this.key = connectionKey;
        this.listeners = new HashMap<>();
        this.state = 2;
    }

    public final ConnectionStatus bind(String tag, Executor executor) {
        Intent intent;
        try {
            intent = IntentResolver.buildIntent(this.owner.context, this.key);
        } catch (BindException e) {
            return e.status;
        }
        this.state = 3;

        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        // From API 31 the VM policy is swapped, for the length of the bind, for one derived from
        // the current policy; the finally block always restores the original.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            StrictMode.setVmPolicy(VmPolicyCompat.apply(new StrictMode.VmPolicy.Builder(vmPolicy)).build());
        }

        try {
            ConnectionRegistry registry = this.owner;
            this.bound = registry.connector.bind(registry.context, tag, intent, this, executor);
            if (this.bound) {
                // A delayed message with what 1 and this key fires after timeoutMs, unless a
                // connect or disconnect callback removes it first.
                registry.handler.sendMessageDelayed(registry.handler.obtainMessage(1, this.key), registry.timeoutMs);
                return ConnectionStatus.SUCCESS;
            }
            // A refused bind sets state back to 2 and still unbinds; an IllegalArgumentException
            // from that unbind is ignored.
            this.state = 2;
            try {
                registry.connector.unbind(registry.context, this);
            } catch (IllegalArgumentException ignored) {
            }

            return new ConnectionStatus(16, null, null);
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding takes the disconnect path, which clears the binder, notifies listeners
        // and sets state to 2.
        onServiceDisconnected(componentName);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder service) {
        // Called when service is connected, so update state
        ConnectionRegistry registry = this.owner;
        synchronized (registry.lock) {
            registry.handler.removeMessages(1, this.key);
            this.binder = service;
            this.componentName = componentName;

            // Listeners are notified before state becomes 1, all while the registry lock is held.
            for (ServiceConnection serviceConnection : this.listeners.values()) {
                serviceConnection.onServiceConnected(componentName, service);
            }

            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Called when service is disconnected, so update state
        ConnectionRegistry registry = this.owner;
        synchronized (registry.lock) {
            registry.handler.removeMessages(1, this.key);
            this.binder = null;
            this.componentName = componentName;

            for (ServiceConnection serviceConnection : this.listeners.values()) {
                serviceConnection.onServiceDisconnected(componentName);
            }

            this.state = 2;
        }
    }
}
