/*
 * Argument checks and a null-safe equality test shared by the connection classes.
 */
package playservices.common;

public final class Checks {

    private Checks() {
    }

    public static String checkNotEmpty(String str) {
        if (str == null || str.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return str;
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
