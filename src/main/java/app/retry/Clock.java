/*
 * The wall clock that SampleHistory is built with.
 */
package app.retry;

public final class Clock {
    public static final Clock INSTANCE = new Clock();

    private Clock() {
    }
}
