/*
 * Stand-in for Play services' availability check (a device service): 0 when com.google.android.gms
 * is installed, enabled and at least the required version; else SERVICE_MISSING (1),
 * SERVICE_VERSION_UPDATE_REQUIRED (2) or SERVICE_DISABLED (3).
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GoogleApiAvailabilityLight {
    // The lowest version of the Play services package that the fused location path accepts.
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 12451000;
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;
    private static final String PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailabilityLight instance = new GoogleApiAvailabilityLight();

    public static GoogleApiAvailabilityLight getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context, int minVersion) {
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
