/*
 * Stand-in for Play services' pending result of a location request: listeners learn on the
 * request's looper whether it was accepted, also when added after the outcome is known.
 */
package fusedapi;

import android.os.Handler;

public final class PendingRequest {
    private final Handler handler;
    private final boolean success;

    public PendingRequest(Handler handler, boolean success) {
        this.handler = handler;
        this.success = success;
    }

    public PendingRequest addListener(RequestListener listener) {
        handler.post(() -> listener.onComplete(success));
        return this;
    }
}
