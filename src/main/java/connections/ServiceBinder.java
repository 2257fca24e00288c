/*
 * Binds and unbinds services with BIND_AUTO_CREATE. A non-null executor receives the callbacks
 * from API 29 on; otherwise they arrive on the main thread.
 */
package connections;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.concurrent.Executor;

public class ServiceBinder {

    public boolean bind(Context context, String tag, Intent intent, ServiceConnection connection, Executor executor) {
        if (executor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.bindService(intent, Context.BIND_AUTO_CREATE, executor, connection);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }
}
