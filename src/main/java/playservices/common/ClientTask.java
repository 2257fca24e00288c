/*
 * A result for a client: code 0 runs onSucceeded, any other code runs onFailed with a
 * ConnectionStatus of that code and the bundle's "pendingIntent" as its resolution, if present.
 */
package playservices.common;

import android.app.PendingIntent;
import android.os.Bundle;

import core.ConnectionStatus;

public abstract class ClientTask {
    public final BaseClient client;
    public final int code;
    public final Bundle bundle;

    protected ClientTask(BaseClient client, int code, Bundle bundle) {
        this.client = client;
        this.code = code;
        this.bundle = bundle;
    }

    public abstract boolean onSucceeded();

    public abstract void onFailed(ConnectionStatus status);

    @SuppressWarnings("deprecation")
    public final void run() {
        if (this.code == BaseClient.CODE_OK) {
            onSucceeded();
            return;
        }
        PendingIntent resolution = null;
        if (this.bundle != null) {
            resolution = this.bundle.getParcelable("pendingIntent");
        }
        onFailed(new ConnectionStatus(this.code, resolution, null));
    }
}
