/*
 * Client that hands connection progress to the callback it was built with.
 */
package playservices.common;

import core.ConnectionStatus;

public final class ProgressClient extends BaseClient {
    public final ProgressCallback callback;

    public ProgressClient(ProgressCallback callback) {
        this.callback = callback;
    }

    /* Receives the status of a connection attempt. */
    public interface ProgressCallback {
        void onStatus(ConnectionStatus status);
    }
}
