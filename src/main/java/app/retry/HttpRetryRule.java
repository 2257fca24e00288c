/*
 * Maps an HTTP status and an optional Retry-After header to a decision: one of the integer codes,
 * a delay in milliseconds used only by HONOR_DELAY, and a reason set only for the pause cases.
 */
package app.retry;

public final class HttpRetryRule {
    public static final int SUCCESS = 1;
    public static final int GIVE_UP = 2;
    public static final int HONOR_DELAY = 3;
    public static final int RETRY_BACKOFF = 4;
    public static final int PAUSE_REFRESH = 5;

    public final int code;
    public final long delayMs;
    public final String reason;

    public HttpRetryRule(int code, long delayMs, String reason) {
        this.code = code;
        this.delayMs = delayMs;
        this.reason = reason;
    }

    public static HttpRetryRule giveUp() {return new HttpRetryRule(GIVE_UP, 0L, null);}

    public static HttpRetryRule fromResponse(String retryAfterHeader, int code) {
        // Any 2xx counts as success before the specific codes are examined.
        if (code >= 200 && code < 300) return new HttpRetryRule(SUCCESS, 0, null);

        switch (code) {
            case 401: return new HttpRetryRule(PAUSE_REFRESH, 0L, "http_401");
            case 403: return new HttpRetryRule(PAUSE_REFRESH, 0L, "http_403");
            case 429:
                // Only a purely numeric Retry-After is honored; a missing, date-form or malformed
                // header makes a 429 give up.
                long delay = parseRetryAfterSeconds(retryAfterHeader);
                if (delay < 0) return giveUp();
                return new HttpRetryRule(HONOR_DELAY, delay, null);
            case 408:
                return giveUp();
            case 409:
                return new HttpRetryRule(PAUSE_REFRESH, 0L, "http_409");
        }

        // Remaining 4xx codes retry with backoff; 3xx, 5xx and everything else give up.
        if (code >= 400 && code < 500) return new HttpRetryRule(RETRY_BACKOFF, 0L, null);
        return giveUp();
    }

    private static long parseRetryAfterSeconds(String raw) {
        if (raw == null) return -1;
        String s = raw.trim();
        // At most nine digits keeps seconds below one billion, so multiplying by 1000 cannot
        // overflow a long.
        if (s.isEmpty() || s.length() > 9) return -1;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return -1;
        long seconds = Long.parseLong(s);
        long ms = seconds * 1000L;
        // Clamped to 1–300 s: "0" yields 1000 ms, "120" yields 120000, "600" yields 300000.
        if (ms < 1000L) ms = 1000L;
        if (ms > 300000L) ms = 300000L;
        return ms;
    }
}
