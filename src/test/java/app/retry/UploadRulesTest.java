/*
 * Checks the upload rules: how an HTTP status and a Retry-After value map to the service's retry
 * kind and delay, how jittered backoff grows, the bounded reading history, the line encoding of
 * points, and UrlPolicy's checks on the base URL and refresh token. Each test builds its own
 * objects and shares no state.
 */
package app.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import codec.PointCodec;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import policy.UrlPolicy;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    // The kind the service branches on: 0 sent, 1 backoff, 2 Retry-After, 3 drop, 4 auth.
    private static String kind(String retryAfter, int code) {
        final HttpRetryRule r = HttpRetryRule.fromResponse(retryAfter, code);
        // Joins kind, delay in ms and reason into one string, so a single comparison covers all
        // three.
        return RetryKind.fromCode(r.code) + ":" + r.delayMs + ":" + r.reason;
    }

    @Test
    public void httpStatusMapsToServiceKind() {
        assertEquals("0:0:null", kind(null, 204));
        // A Retry-After of 0 still gives 1000 ms, and a trimmed 600 seconds is capped at 300000
        // ms. A date value, 408, 503 and 302 fall back to backoff, 404 is dropped, and the auth
        // codes carry http_ followed by the status.
        assertEquals("2:1000:null", kind("0", 429));
        assertEquals("2:300000:null", kind(" 600 ", 429));
        assertEquals("1:0:null", kind("Wed, 21 Oct 2026 07:28:00 GMT", 429));
        assertEquals("1:0:null", kind(null, 408));
        assertEquals("1:0:null", kind(null, 503));
        assertEquals("1:0:null", kind(null, 302));
        assertEquals("3:0:null", kind(null, 404));
        assertEquals("4:0:http_401", kind(null, 401));
        assertEquals("4:0:http_403", kind(null, 403));
        assertEquals("4:0:http_409", kind(null, 409));
    }

    @Test
    public void backoffDoublesFromTwoSecondsToFiveMinutesWithJitter() {
        final BackoffPolicy backoff = new BackoffPolicy();
        long ceiling = 2000L;
        // The ceilings run 2000, 4000 and so on, reaching 256000 on the eighth call, then stay at
        // 300000 for the last four calls; each delay must lie between half the ceiling and the
        // ceiling.
        for (int i = 0; i < 12; i++) {
            final long d = backoff.nextDelay();
            assertTrue(d + " for " + ceiling, d >= ceiling / 2 && d <= ceiling);
            ceiling = Math.min(ceiling * 2, 300000L);
        }
        // Setting attempts back to 0 restarts the sequence at the 2000 ms ceiling.
        backoff.attempts = 0;
        assertTrue(backoff.nextDelay() <= 2000L);
    }

    @Test
    public void historyKeeps500NewestAndDropsOlderThanTwoHours() {
        final SampleHistory h = new SampleHistory();
        final long now = System.currentTimeMillis();
        h.add(new TimedReading(0, 0, 0, 0, 0, now - 3L * 3600_000L));
        for (int i = 1; i <= 500; i++) h.add(new TimedReading(i, 0, 0, 0, 0, now));
        // After 501 additions the three-hour-old reading is gone and latitude 1 heads the history.
        assertEquals(500, h.size());
        assertEquals(1.0, h.entries.peekFirst().latitude, 0);
        // Adding one more reading evicts the head, latitude 1, and age then drops the old reading
        // itself, which leaves 499 readings headed by latitude 2.
        h.add(new TimedReading(0, 0, 0, 0, 0, now - 3L * 3600_000L));
        assertEquals(499, h.size());
        assertEquals(2.0, h.entries.peekFirst().latitude, 0);
        h.remove(h.entries.toArray(new TimedReading[0])[1]);
        assertEquals(499, h.size());
    }

    @Test
    public void pointLinesRoundTripSkippingBadLines() {
        final TimedReading r = new TimedReading(48.5, 2.25, 36, 90, 5, 1234L);
        // A blank line, a JSON line with missing fields and a non-JSON line sit between two valid
        // lines, and only the two readings come back.
        final String text = PointCodec.encodeLine(r) + "\n\n{\"lat\":1}\nnot json\n" + PointCodec.encodeLine(r) + "\n";
        assertEquals(List.of(r, r), PointCodec.decodeLines(text));
        assertTrue(PointCodec.encodeBody("AB-1", r).contains("\"plate\":\"AB-1\""));
        try {
            // NaN has no JSON number form, so encoding it must throw IllegalArgumentException.
            PointCodec.encodeLine(new TimedReading(Double.NaN, 0, 0, 0, 0, 1L));
            throw new AssertionError("NaN encoded");
        } catch (IllegalArgumentException expected) {
            // no JSON form
        }
    }

    @Test
    public void apiBaseAndRefreshTokenPolicy() {
        assertTrue(UrlPolicy.isApiBaseAllowed("https://api.example.org/", false));
        // Plain http passes only when debuggable; a base with no host, a non-http scheme and null
        // are all refused.
        assertFalse(UrlPolicy.isApiBaseAllowed("http://api.example.org", false));
        assertTrue(UrlPolicy.isApiBaseAllowed("http://127.0.0.1:8080", true));
        assertFalse(UrlPolicy.isApiBaseAllowed("https://", true));
        assertFalse(UrlPolicy.isApiBaseAllowed("ftp://x.org", true));
        assertFalse(UrlPolicy.isApiBaseAllowed(null, true));
        // Normalizing trims whitespace and strips every trailing slash.
        assertEquals("https://a.org/v1", UrlPolicy.normalizeApiBase(" https://a.org/v1// "));
        assertTrue(UrlPolicy.isValidRefreshToken("aZ0-._~+/="));
        assertFalse(UrlPolicy.isValidRefreshToken(""));
        assertFalse(UrlPolicy.isValidRefreshToken("a\"b"));
        // 4097 characters is one past the length limit.
        assertFalse(UrlPolicy.isValidRefreshToken("x".repeat(4097)));
    }
}
