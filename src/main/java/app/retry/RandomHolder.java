/*
 * Holds the random source that BackoffPolicy draws its jitter from.
 */
package app.retry;

import java.util.Random;

public final class RandomHolder {
    public final Random random;

    public RandomHolder(Random random) {
        this.random = random;
    }
}
