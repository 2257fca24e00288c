/*
 * Value key for a service connection: a non-empty key string, the fixed Play services package name
 * and an enabled flag. Keys are compared and hashed by value, so equal keys match in hash-based
 * collections.
 */
package playservices.common;

import java.util.Arrays;

public final class ConnectionKey {
    public final String key;
    public final String packageName;
    public final boolean enabled;

    public ConnectionKey(String key, boolean enabled) {
        Checks.checkNotEmpty(key);
        this.key = key;
        this.packageName = "com.google.android.gms";
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectionKey)) {
            return false;
        }
        ConnectionKey other = (ConnectionKey) obj;
        if (Checks.equal(this.key, other.key) && Checks.equal(this.packageName, other.packageName) && this.enabled == other.enabled) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[] {this.key, this.packageName, null, 4225, this.enabled});
    }

    @Override
    public final String toString() {
        return this.key;
    }
}
