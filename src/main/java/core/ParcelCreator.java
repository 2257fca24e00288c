/*
 * Reads back the tagged-field objects written through ParcelWriter: kind 9 gives a
 * VersionedIdentifier, kind 16 a ParcelableExtras. Fields with unknown ids are skipped by size,
 * and the parcel is left just past the object.
 */
package core;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import playservices.common.ParcelableExtras;
import playservices.common.PayloadInfo;
import playservices.common.VersionedIdentifier;

public final class ParcelCreator<T> implements Parcelable.Creator<T> {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T createFromParcel(Parcel parcel) {
        switch (this.kind) {
            case 9:
                return (T) readVersionedIdentifier(parcel);
            case 16:
                return (T) readExtras(parcel);
            default:
                throw new IllegalStateException("Unknown kind " + this.kind);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final T[] newArray(int size) {
        switch (this.kind) {
            case 9:
                return (T[]) new VersionedIdentifier[size];
            case 16:
                return (T[]) new ParcelableExtras[size];
            default:
                throw new IllegalStateException("Unknown kind " + this.kind);
        }
    }

    private static VersionedIdentifier readVersionedIdentifier(Parcel parcel) {
        int version = 0;
        String name = null;
        int end = readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldEnd = readSize(parcel, header);
            fieldEnd += parcel.dataPosition();
            switch (header & 0xFFFF) {
                case 1:
                    version = parcel.readInt();
                    break;
                case 2:
                    name = parcel.readString();
                    break;
                default:
                    break;
            }
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
        return new VersionedIdentifier(name, version);
    }

    private static ParcelableExtras readExtras(Parcel parcel) {
        ParcelableExtras extras = new ParcelableExtras();
        int end = readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldEnd = readSize(parcel, header);
            fieldEnd += parcel.dataPosition();
            switch (header & 0xFFFF) {
                case 1:
                    extras.extras = parcel.readBundle(ParcelCreator.class.getClassLoader());
                    break;
                case 2:
                    Descriptor[] items = new Descriptor[parcel.readInt()];
                    for (int i = 0; i < items.length; i++) {
                        if (parcel.readInt() != 0) {
                            parcel.setDataPosition(readObjectEnd(parcel));
                            items[i] = new Descriptor();
                        }
                    }
                    extras.items = items;
                    break;
                case 3:
                    extras.count = parcel.readInt();
                    break;
                case 4:
                    parcel.setDataPosition(readObjectEnd(parcel));
                    extras.payload = new PayloadInfo();
                    break;
                default:
                    break;
            }
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
        return extras;
    }

    private static int readSize(Parcel parcel, int header) {
        if ((header & 0xFFFF0000) == 0xFFFF0000) {
            return parcel.readInt();
        }
        return header >>> 16;
    }

    // Reads an object's header and returns the position just past its last field.
    private static int readObjectEnd(Parcel parcel) {
        int header = parcel.readInt();
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        int end = start + size;
        if (size < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Object size " + size + " at " + start + " overruns the parcel");
        }
        return end;
    }
}
