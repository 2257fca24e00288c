/*
 * Wraps the fixed Java class f0_2 for use when Kotlin reflection is unavailable, deriving its
 * hash, text and class lookup from it.
 */
package reflect;

import androidx.activity.f0_2;

public final class UnavailableKClass implements JavaClassProvider {

    @Override
    public final boolean equals(Object o) {
        // Any two instances compare equal, because the class comparison always holds.
        return (o instanceof UnavailableKClass) && (f0_2.class.equals(f0_2.class));
    }

    @Override
    public final int hashCode() {
        return f0_2.class.hashCode();
    }

    @Override
    public final String toString() {
        return f0_2.class.toString() + " (Kotlin reflection is not available)";
    }

    @Override
    public final Class getJavaClass() {
        return f0_2.class;
    }
}
