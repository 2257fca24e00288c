/*
 * Round-trips VersionedIdentifier and ParcelableExtras through a real Parcel, checking equality
 * and field-by-field contents. It also checks that each reader consumes exactly as many bytes as
 * the writer produced.
 */
package playservices.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.Descriptor;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Writes the value, notes where writing ended, rewinds and reads. It then asserts that reading
     * stopped at the same position, so any field written but not read, or read but not written,
     * fails.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            int written = parcel.dataPosition();
            parcel.setDataPosition(0);
            T read = creator.createFromParcel(parcel);
            assertEquals(written, parcel.dataPosition());
            return read;
        } finally {
            // Returns the parcel to the pool even when an assertion throws.
            parcel.recycle();
        }
    }

    @Test
    public void versionedIdentifier() {
        VersionedIdentifier id = new VersionedIdentifier("abc", 3);
        assertEquals("3:abc", id.toString());
        assertEquals(id, roundTrip(id, VersionedIdentifier.CREATOR));
        // A null name and a version wider than 16 bits must both survive the round trip.
        VersionedIdentifier noName = new VersionedIdentifier(null, 70000);
        assertEquals(noName, roundTrip(noName, VersionedIdentifier.CREATOR));
    }

    @Test
    public void parcelableExtras() {
        ParcelableExtras extras = new ParcelableExtras();
        // An array holding a null element must come back with the same length, with the null kept
        // and the other entry rebuilt as a Descriptor.
        extras.items = new Descriptor[] {new Descriptor(), null};
        extras.count = 5;
        extras.payload = new PayloadInfo();

        ParcelableExtras bare = roundTrip(extras, ParcelableExtras.CREATOR);
        assertNull(bare.extras);
        assertEquals(2, bare.items.length);
        assertEquals(Descriptor.class, bare.items[0].getClass());
        assertNull(bare.items[1]);
        assertEquals(5, bare.count);
        assertEquals(PayloadInfo.class, bare.payload.getClass());

        // The second pass flips the case: a large 40,000-character bundle string, with items and
        // payload null. Nulls must come back as null, not as empty values.
        extras.extras = new Bundle();
        extras.extras.putString("k", "v".repeat(40000));
        extras.items = null;
        extras.payload = null;
        ParcelableExtras full = roundTrip(extras, ParcelableExtras.CREATOR);
        assertEquals("v".repeat(40000), full.extras.getString("k"));
        assertNull(full.items);
        assertEquals(5, full.count);
        assertNull(full.payload);
    }
}
