/*
 * Holds one pending fix's state; reset clears the latest fix, delivered flag and delivery time
 * together.
 */
package app.retry;

public final class PendingFix {
    public boolean active;
    public GeoFix latest;
    public boolean delivered;
    public long deliveredAtMs;

    public synchronized void reset(boolean active) {
        this.active = active;
        latest = null;
        delivered = false;
        deliveredAtMs = 0L;
    }
}
