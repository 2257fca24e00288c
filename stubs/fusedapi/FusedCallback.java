/*
 * Stand-in for Play services' location callback: receives each fix of a fused request.
 */
package fusedapi;

import android.location.Location;

public abstract class FusedCallback {
    public void onLocation(Location location) {
    }
}
