/*
 * Client task that reports how a connection ended by passing a ConnectionStatus to client.i.a.
 * Success passes ConnectionStatus.SUCCESS and returns true; failure forwards the status it was
 * given unchanged.
 */
package playservices.common;

import android.os.Bundle;

import core.ConnectionStatus;

public final class ConnectionTask extends ClientTask {
    public final com.google.android.gms.common.internal.a_2 client;

    public ConnectionTask(com.google.android.gms.common.internal.a_2 client, int i, Bundle bundle) {
        super(client, i, bundle);
        this.client = client;
    }

    @Override
    public final boolean onSucceeded() {
        this.client.i.a(ConnectionStatus.SUCCESS);
        return true;
    }

    @Override
    public final void onFailed(ConnectionStatus connectionResult) {
        com.google.android.gms.common.internal.a_2 client = this.client;
        client.getClass();
        client.i.a(connectionResult);
        System.currentTimeMillis();
    }
}
