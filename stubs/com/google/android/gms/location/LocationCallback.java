/*
 * Stand-in for Play services' location callback: receives the fixes of a fused request.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
