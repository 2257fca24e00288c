/*
 * Outcome of a connection attempt: a code (0 for success), an optional PendingIntent that can
 * resolve the problem, and an optional message.
 */
package core;

import android.app.PendingIntent;

public final class ConnectionStatus {
    public static final ConnectionStatus SUCCESS = new ConnectionStatus(0, null, null);
    public final int code;
    public final PendingIntent resolution;
    public final String message;

    public ConnectionStatus(int code, PendingIntent resolution, String message) {
        this.code = code;
        this.resolution = resolution;
        this.message = message;
    }
}
