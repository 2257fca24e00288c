/*
 * Immutable pair of a version number and a name, compared by both. It prints as version:name and
 * is written to a parcel as field 1 (version) and field 2 (name).
 */
package playservices.common;

import android.os.Parcel;
import android.os.Parcelable;

import core.ParcelCreator;
import parcel.ParcelableBase;
import serialization.ParcelWriter;

public final class VersionedIdentifier extends ParcelableBase {
    public static final Parcelable.Creator<VersionedIdentifier> CREATOR = new ParcelCreator<>(9);
    public final int version;
    public final String name;

    public VersionedIdentifier(String name, int version) {
        this.version = version;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof VersionedIdentifier) {
            VersionedIdentifier versionedIdentifier = (VersionedIdentifier) obj;
            if (versionedIdentifier.version == this.version && Checks.equal(versionedIdentifier.name, this.name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashing on version alone stays consistent with equals, since equal objects share a
        // version; identifiers that differ only by name share a hash.
        return this.version;
    }

    @Override
    public final String toString() {
        // Version 3 and name "abc" give "3:abc"; a null name prints as "null".
        return version + ":" + name;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        ParcelWriter.writeString(parcel, 2, this.name);
        ParcelWriter.finishObject(parcel, start);
    }
}
