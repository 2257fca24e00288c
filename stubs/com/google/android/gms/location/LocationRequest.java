/*
 * Stand-in for Play services' location request (a device service): how often and how precisely the
 * fused provider should report. Only the values FusedLocationProviderClient uses are kept.
 */
package com.google.android.gms.location;

import android.os.WorkSource;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public final int priority;
    public final long intervalMs;
    public final long minIntervalMs;
    public final float minDistanceM;

    public LocationRequest(int priority, long intervalMs, long minIntervalMs, long maxDelayMs,
            long durationMs, long expireAtMs, int maxUpdates, float minDistanceM,
            boolean waitForAccurate, long maxAgeMs, int granularity, int throttle,
            boolean bypass, WorkSource workSource, Object identity) {
        this.priority = priority;
        this.intervalMs = intervalMs;
        this.minIntervalMs = minIntervalMs;
        this.minDistanceM = minDistanceM;
    }
}
