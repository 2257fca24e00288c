/*
 * Holds one pending fix's state; reset clears the best fix, acceptance flag and start time
 * together.
 */
package app.retry;

public final class PendingFix {
    public boolean active;
    public GeoFix best;
    public boolean accepted;
    public long startedAtMs;

    public synchronized void reset(boolean active) {
        this.active = active;
        best = null;
        accepted = false;
        startedAtMs = 0L;
    }
}
