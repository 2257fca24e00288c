/*
 * Checks that running a ConnectionTask reports a status to its client. Code 0 gives SUCCESS. Any
 * other code comes back with the PendingIntent stored under the bundle key "pendingIntent" as its
 * resolution.
 */
package playservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTaskTest {
    private final List<ConnectionStatus> seen = new ArrayList<>();
    /**
     * Records every status the client receives, in order, so the assertions can check the exact
     * sequence.
     */
    private final ProgressClient client = new ProgressClient(seen::add);

    @Test
    public void successReportsSuccess() {
        // Code 0 with no bundle is the success case, and onSucceeded must then return true.
        ConnectionTask task = new ConnectionTask(client, 0, null);
        task.run();
        assertEquals(List.of(ConnectionStatus.SUCCESS), seen);
        assertTrue(task.onSucceeded());
    }

    @Test
    public void failureReportsCodeAndResolution() {
        // FLAG_IMMUTABLE is passed because Robolectric enforces the Android 12 rule that a
        // PendingIntent declare its mutability. assertSame later requires this exact instance
        // back.
        PendingIntent pi = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Bundle bundle = new Bundle();
        bundle.putParcelable("pendingIntent", pi);
        new ConnectionTask(client, 8, bundle).run();
        // A null bundle must still yield a status, with a null resolution.
        new ConnectionTask(client, 7, null).run();

        assertEquals(8, seen.get(0).code);
        assertSame(pi, seen.get(0).resolution);
        assertEquals(7, seen.get(1).code);
        assertNull(seen.get(1).resolution);
    }
}
