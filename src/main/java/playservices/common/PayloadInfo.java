/*
 * Payload slot of ParcelableExtras (its field 4). It carries no fields of its own and is written
 * as an empty tagged object.
 */
package playservices.common;

import android.os.Parcel;

import parcel.ParcelableBase;
import serialization.ParcelWriter;

public final class PayloadInfo extends ParcelableBase {

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter.finishObject(parcel, ParcelWriter.beginObject(parcel, 20293));
    }
}
