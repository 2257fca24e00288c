/*
 * Relaxes a StrictMode VM policy for a service bind: from API 31 it permits the unsafe intent
 * launch that the bind intent would otherwise flag.
 */
package compat;

import android.os.Build;
import android.os.StrictMode;

public final class VmPolicyCompat {

    private VmPolicyCompat() {
    }

    public static StrictMode.VmPolicy.Builder apply(StrictMode.VmPolicy.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.permitUnsafeIntentLaunch();
        }
        return builder;
    }
}
