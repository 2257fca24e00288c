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
        Checks.checkNotEmpty("com.google.android.gms");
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
        if (Checks.equal(this.key, other.key) && Checks.equal(this.packageName, other.packageName) && Checks.equal(null, null) && this.enabled == other.enabled) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        Object[] objArr;
        String str = this.key;
        objArr = new Object[5];
        objArr[0] = str;
        objArr[1] = this.packageName;
        objArr[2] = null;
        objArr[3] = 4225;
        objArr[4] = this.enabled;
        return Arrays.hashCode(objArr);
    }

    @Override
    public final String toString() {
        // A null key never yields a string: this branch ends in throw null, which raises
        // NullPointerException.
        if (this.key == null) {
            Checks.checkNotNull(null);
            throw null;
        }
        return this.key;
    }
}
