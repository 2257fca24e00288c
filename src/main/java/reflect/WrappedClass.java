/*
 * Placeholder class that UnavailableKClass wraps; it has no members.
 */
package reflect;

public final class WrappedClass {
}
