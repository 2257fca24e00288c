/*
 * Placeholder class that UnavailableKClass wraps; it has no members.
 */
package androidx.activity;

public final class f0_2 {
}
