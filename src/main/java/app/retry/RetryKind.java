/*
 * Turns an HttpRetryRule code, an enum ordinal plus one, back into that ordinal: the kind the trip
 * service branches on (0 success, 1 give up, 2 honor delay, 3 retry backoff, 4 pause refresh).
 */
package app.retry;

public final class RetryKind {
    private RetryKind() {
    }

    public static int fromCode(int code) {
        return code - 1;
    }
}
