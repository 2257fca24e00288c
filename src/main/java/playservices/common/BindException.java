/*
 * Checked exception for a bind that cannot start, carrying the ConnectionStatus to report.
 */
package playservices.common;

import core.ConnectionStatus;

public final class BindException extends Exception {
    public final ConnectionStatus status;

    public BindException(ConnectionStatus status) {
        super(status.message);
        this.status = status;
    }
}
