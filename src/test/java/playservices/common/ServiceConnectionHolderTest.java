/*
 * Tests ServiceConnectionHolder binding through Robolectric's package manager and bindService
 * shadows. On success the holder reports state 3 with message 1 pending on the registry handler.
 * After the main looper runs, it reaches state 1 with the binder set, and a dead binding moves it
 * to state 2. The holder forwards connect and disconnect events to each listener. A missing
 * service and a refused bind are checked by their result codes.
 */
package playservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import connections.ServiceBinder;
import core.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class ServiceConnectionHolderTest {
    private static final String ACTION = "test.action.START";
    private final ComponentName component = new ComponentName("com.google.android.gms", "test.Service");
    private Application app;
    private ConnectionRegistry registry;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The handler runs on the main looper, so its messages stay pending until the test idles
        // that looper.
        registry = new ConnectionRegistry(app, new ServiceBinder(), new Handler(Looper.getMainLooper()), 5000);
        // Registers an exported service with an ACTION intent filter, so an intent for ACTION
        // resolves to this component.
        ServiceInfo info = new ServiceInfo();
        info.name = component.getClassName();
        info.packageName = component.getPackageName();
        info.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
    }

    @Test
    public void bindConnectsAndDisconnects() {
        IBinder service = new Binder();
        ConnectionKey key = new ConnectionKey(ACTION, false);
        // The intent must match the one the holder binds with, action plus the key's package, or
        // Robolectric will not hand over this binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage(key.packageName), component, service);
        ServiceConnectionHolder holder = new ServiceConnectionHolder(registry, key);
        List<String> events = new ArrayList<>();
        holder.listeners.put("l", new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                events.add("connected " + name.getClassName());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                events.add("disconnected");
            }
        });

        // Binding succeeds at once, but the connection is not yet delivered, since Robolectric
        // posts onServiceConnected to the main looper.
        assertSame(ConnectionStatus.SUCCESS, holder.bind("tag", null));
        assertEquals(3, holder.state);
        assertTrue(registry.handler.hasMessages(1, key));

        // Running the looper delivers the connection, which sets the binder and clears the pending
        // message for this key.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, holder.state);
        assertSame(service, holder.binder);
        assertFalse(registry.handler.hasMessages(1, key));

        // A dead binding drops the binder and moves state to 2, and the listener sees a disconnect
        // after its earlier connect.
        holder.onBindingDied(component);
        assertEquals(2, holder.state);
        assertEquals(null, holder.binder);
        assertEquals(List.of("connected test.Service", "disconnected"), events);
    }

    @Test
    public void bindFailures() {
        // No service answers other.action, so the bind fails with code 1 and the state is left at
        // 2.
        ServiceConnectionHolder missing = new ServiceConnectionHolder(registry, new ConnectionKey("other.action", false));
        assertEquals(1, missing.bind("tag", null).code);
        assertEquals(2, missing.state);

        // ACTION still resolves but bindService now returns false, which gives code 16 and leaves
        // bound false.
        shadowApp.declareActionUnbindable(ACTION);
        ServiceConnectionHolder refused = new ServiceConnectionHolder(registry, new ConnectionKey(ACTION, false));
        assertEquals(16, refused.bind("tag", null).code);
        assertEquals(2, refused.state);
        assertFalse(refused.bound);
    }
}
