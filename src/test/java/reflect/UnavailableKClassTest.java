/*
 * Checks that UnavailableKClass wraps WrappedClass with value equality, the same hash code as that
 * class, and a fixed toString. It also checks that MockLocations.isMockLocation follows the mock
 * flag set on a Location.
 */
package reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import location.MockLocations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnavailableKClassTest {

    @Test
    public void unavailableKClassWrapsFixedClass() {
        UnavailableKClass k = new UnavailableKClass();
        assertEquals(k, new UnavailableKClass());
        // Equality holds only between UnavailableKClass instances, not with the wrapped Class,
        // even though the hash codes match.
        assertNotEquals(k, WrappedClass.class);
        assertEquals(WrappedClass.class.hashCode(), k.hashCode());
        assertEquals("class reflect.WrappedClass (Kotlin reflection is not available)", k.toString());
        assertEquals(WrappedClass.class, k.getJavaClass());
    }

    @Test
    public void mockLocationFlag() {
        Location location = new Location("gps");
        assertFalse(MockLocations.isMockLocation(location));
        location.setMock(true);
        assertTrue(MockLocations.isMockLocation(location));
    }
}
