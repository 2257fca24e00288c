/*
 * Tells whether the Play services package is usable: 0 when com.google.android.gms is installed,
 * enabled and at least the required version; else SERVICE_MISSING (1),
 * SERVICE_VERSION_UPDATE_REQUIRED (2) or SERVICE_DISABLED (3).
 */
package playservices;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PlayServices {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    private static final String PACKAGE = "com.google.android.gms";

    public static final PlayServices instance = new PlayServices();

    public int checkAvailability(Context context, int minVersion) {
        final PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
        if (info.getLongVersionCode() < minVersion) return SERVICE_VERSION_UPDATE_REQUIRED;
        if (info.applicationInfo != null && !info.applicationInfo.enabled) return SERVICE_DISABLED;
        return SUCCESS;
    }
}
