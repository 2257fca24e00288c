package com.ralvovia.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.LocationManager;
import android.view.WindowManager;

import backend.TripBackend;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripLocationPluginTest {
    private Host host;
    private TripBackend.Credentials creds;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        creds = host.backend.issue("AB-123");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private File noBackup(String name) {
        return new File(host.app.getNoBackupFilesDir(), name);
    }

    @Test
    public void startStoresEncryptedSessionAndStartsService() throws Exception {
        assertEquals("start: resolved {\"running\":true}", host.startTrip(7, creds));
        final byte[] blob = Files.readAllBytes(noBackup("session.bin").toPath());
        assertFalse(new String(blob, StandardCharsets.ISO_8859_1).contains(creds.token));
        assertEquals(creds.token, new SessionStore(host.app).load().token);
        assertNotNull(host.service);
        final JSObject status = host.call("getStatus", "{}").getResult();
        assertTrue(status.getBoolean("running"));
        assertEquals(7, status.getLong("tripId"));
        assertEquals("waiting_signal", status.getString("state"));
    }

    @Test
    public void statusBeforeAnyTrip() throws Exception {
        final JSObject status = host.call("getStatus", "{}").getResult();
        assertFalse(status.getBoolean("running"));
        assertEquals("stopped", status.getString("state"));
    }
}
