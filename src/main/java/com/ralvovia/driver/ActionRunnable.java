/*
 * Runs one TripLocationService task, picked by the action code given at construction: 0 flushes, 1
 * sends a heartbeat, 2 reloads, and any other value resets the queued and retry state and then
 * publishes.
 */
package com.ralvovia.driver;

import app.retry.BackoffPolicy;
import app.retry.SampleHistory;

public final class ActionRunnable implements Runnable {
    public final TripLocationService service;
    public final int action;

    public ActionRunnable(TripLocationService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                TripLocationService.flushNow(this.service);
                break;
            case 1:
                TripLocationService.heartbeatNow(this.service);
                break;
            case 2:
                TripLocationService.reloadNow(this.service);
                break;
            default:
                // The reset clears the in-memory queue under its own monitor, then the stored
                // queue and persisted data, then the next-attempt timing, the backoff attempts and
                // the last error. Only after all that does it publish, so publishing starts with
                // zero retries and an empty queue.
                final TripLocationService service = this.service;
                SampleHistory history = TripLocationService.queueOf(service);
                synchronized (history) {
                    history.entries.clear();
                }
                TripLocationService.queueStoreOf(service).deleteFiles();
                TripLocationService.clearPersisted(service);
                TripLocationService.clearNextAttempt(service);
                BackoffPolicy backoff = TripLocationService.backoffOf(service);
                synchronized (backoff) {
                    backoff.attempts = 0;
                }
                TripLocationService.clearLastError(service);
                TripLocationService.publishNow(service);
                break;
        }
    }
}
