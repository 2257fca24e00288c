/*
 * Client that hands connection progress to the callback it was built with, through field i.
 */
package com.google.android.gms.common.internal;

import core.ConnectionStatus;
import playservices.common.BaseClient;

public final class a_2 extends BaseClient {
    public final ProgressCallback i;

    public a_2(ProgressCallback callback) {
        this.i = callback;
    }

    /* Receives the status of a connection attempt. */
    public interface ProgressCallback {
        void a(ConnectionStatus status);
    }
}
