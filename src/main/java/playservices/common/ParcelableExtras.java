/*
 * Parcelable holding a Bundle, a Descriptor array, a count and a PayloadInfo. writeToParcel writes
 * them as tagged fields 1 to 4 inside one object opened and closed through ParcelWriter.
 */
package playservices.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import core.Descriptor;
import core.ParcelCreator;
import parcel.ParcelableBase;
import serialization.ParcelWriter;

public final class ParcelableExtras extends ParcelableBase {
    public static final Parcelable.Creator<ParcelableExtras> CREATOR = new ParcelCreator<>(16);
    public Bundle extras;
    public Descriptor[] items;
    public int count;
    public PayloadInfo payload;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        // A null Bundle writes no field 1 at all rather than an empty one, so readers see it as
        // absent.
        if (this.extras != null) {
            int bundleStart = ParcelWriter.beginObject(parcel, 1);
            parcel.writeBundle(this.extras);
            ParcelWriter.finishObject(parcel, bundleStart);
        }
        ParcelWriter.writeArray(parcel, 2, this.items, flags);
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.count);
        ParcelWriter.writeParcelable(parcel, 4, this.payload, flags);
        ParcelWriter.finishObject(parcel, start);
    }
}
