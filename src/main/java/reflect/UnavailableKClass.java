/*
 * Wraps the fixed Java class WrappedClass for use when Kotlin reflection is unavailable, deriving
 * its hash, text and class lookup from it.
 */
package reflect;

public final class UnavailableKClass implements JavaClassProvider {

    @Override
    public final boolean equals(Object o) {
        // Any two instances compare equal, because they wrap the same class.
        return o instanceof UnavailableKClass;
    }

    @Override
    public final int hashCode() {
        return WrappedClass.class.hashCode();
    }

    @Override
    public final String toString() {
        return WrappedClass.class.toString() + " (Kotlin reflection is not available)";
    }

    @Override
    public final Class<?> getJavaClass() {
        return WrappedClass.class;
    }
}
