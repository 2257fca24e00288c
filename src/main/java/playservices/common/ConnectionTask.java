/*
 * Client task that reports how a connection ended by passing a ConnectionStatus to
 * client.callback.onStatus. Success passes ConnectionStatus.SUCCESS and returns true; failure
 * forwards the status it was given unchanged.
 */
package playservices.common;

import android.os.Bundle;

import core.ConnectionStatus;

public final class ConnectionTask extends ClientTask {
    public final ProgressClient client;

    public ConnectionTask(ProgressClient client, int code, Bundle bundle) {
        super(client, code, bundle);
        this.client = client;
    }

    @Override
    public final boolean onSucceeded() {
        this.client.callback.onStatus(ConnectionStatus.SUCCESS);
        return true;
    }

    @Override
    public final void onFailed(ConnectionStatus status) {
        this.client.callback.onStatus(status);
    }
}
