/*
 * Hands out retry delays that double from 2 s toward a 300 s ceiling with random jitter; each call
 * also advances the shared attempt counter, so later calls wait longer.
 */
package app.retry;

import java.util.Random;

public final class BackoffPolicy {
    public final long initialDelayMs;
    public final long maxDelayMs;
    public final RandomHolder random;
    public int attempts;

    public BackoffPolicy() {
        attempts = 0;
        initialDelayMs = 2000L;
        maxDelayMs = 300000L;
        random = new RandomHolder(new Random());
    }

    public synchronized long nextDelay() {
        long d = initialDelayMs;

        for (int i = 0; i < attempts && d < maxDelayMs; i++) {
            // Jumping to the ceiling once d passes half of it keeps d * 2 from overshooting:
            // 128000 doubles to 256000, and the next step gives 300000.
            d = (d > maxDelayMs / 2L) ? maxDelayMs : (d * 2L);
        }

        if (d > maxDelayMs) d = maxDelayMs;

        // Cap the attempt counter so the doubling loop stays bounded
        if (attempts < 62) attempts++;

        double frac = random.random.nextDouble();
        if (frac < 0.0) frac = 0.0;
        if (frac > 1.0) frac = 1.0;

        // With d = 8000 and frac = 0.5 the result is 8000 × 0.75 = 6000 ms.
        long jittered = (long) (d * (0.5 + frac * 0.50)); // [0.5d..1.0d]
        if (jittered > maxDelayMs) jittered = maxDelayMs;
        if (jittered < 1L) jittered = 1L;
        return jittered;
    }
}
