/*
 * Keeps a bounded, time-ordered history of location readings: add evicts the oldest once 500 are
 * held, and size first drops readings older than two hours before counting.
 */
package app.retry;

import java.util.ArrayDeque;
import java.util.Iterator;

public final class SampleHistory {
    public final Clock clock;
    public final int maxEntries;
    public final long maxAgeMs;
    public final ArrayDeque<TimedReading> entries = new ArrayDeque<>();

    public SampleHistory() {
        maxEntries = 500;
        maxAgeMs = 2L * 60L * 60L * 1000L;
        clock = Clock.INSTANCE;
    }

    public synchronized void add(TimedReading r) {
        if (r == null) return;
        while (entries.size() >= maxEntries) entries.pollFirst();
        entries.addLast(r);
    }

    public void prune() {
        long now = System.currentTimeMillis();
        Iterator<TimedReading> it = entries.iterator();
        while (it.hasNext()) {
            TimedReading r = it.next();
            if (now - r.timestampMs > maxAgeMs) it.remove();
        }
    }

    /**
     * Only the exact instance at the head is removed; a reading anywhere else, or an equal but
     * distinct object, stays in place.
     */
    public synchronized void remove(TimedReading r) {
        TimedReading head = entries.peekFirst();
        if (head != null && head == r) {
            entries.pollFirst();
            return;
        }
    }

    public synchronized int size() { prune(); return entries.size(); }
}
