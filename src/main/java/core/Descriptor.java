/*
 * Item of the ParcelableExtras array (its field 2). It carries no fields of its own and is
 * written as an empty tagged object.
 */
package core;

import android.os.Parcel;

import parcel.ParcelableBase;
import serialization.ParcelWriter;

public final class Descriptor extends ParcelableBase {

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter.finishObject(parcel, ParcelWriter.beginObject(parcel, 20293));
    }
}
