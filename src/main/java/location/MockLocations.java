/*
 * Reports whether the platform flagged a location fix as mock.
 */
package location;

import android.location.Location;

public abstract class MockLocations {

    public static boolean isMockLocation(Location location) {
        return location.isMock();
    }

}
