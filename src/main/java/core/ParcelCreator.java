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

/**
 * Creator whose kind selects both the reader createFromParcel runs and the element type newArray
 * builds; the two switches handle the same two kinds, so a new kind needs a case in each.
 */
public final class ParcelCreator<T> implements Parcelable.Creator<T> {
    /**
     * Set once in the constructor; any value other than 9 or 16 makes both methods throw
     * IllegalStateException.
     */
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

    // Reads one field's payload; the parcel is moved past the field afterwards in any case.
    private interface FieldReader {
        void read(int id, Parcel parcel);
    }

    // Walks the fields of the object at the parcel's position and leaves the parcel just past it.
    private static void readFields(Parcel parcel, FieldReader reader) {
        // end marks where this object's fields stop, and readObjectEnd has already checked that it
        // lies inside the parcel.
        int end = readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // A header of 0x00040001 gives id 1 and a 4-byte payload. The position is added only
            // after readSize, because in the long form readSize has already read the extra size
            // int, so fieldEnd still counts from the payload's first byte.
            int fieldEnd = readSize(parcel, header);
            fieldEnd += parcel.dataPosition();
            reader.read(header & 0xFFFF, parcel);
            // Jumping to fieldEnd skips fields whose id the reader ignores, along with any bytes
            // it left unread.
            parcel.setDataPosition(fieldEnd);
        }
        parcel.setDataPosition(end);
    }

    private static VersionedIdentifier readVersionedIdentifier(Parcel parcel) {
        // One-element arrays let the lambda store its results; a field that never appears leaves
        // version 0 and name null.
        int[] version = {0};
        String[] name = {null};
        readFields(parcel, (id, p) -> {
            if (id == 1) {
                version[0] = p.readInt();
            } else if (id == 2) {
                name[0] = p.readString();
            }
        });
        return new VersionedIdentifier(name[0], version[0]);
    }

    private static ParcelableExtras readExtras(Parcel parcel) {
        ParcelableExtras extras = new ParcelableExtras();
        readFields(parcel, (id, p) -> {
            switch (id) {
                case 1:
                    // Passing this class's loader lets the bundle find the app's classes when it
                    // unparcels its values.
                    extras.extras = p.readBundle(ParcelCreator.class.getClassLoader());
                    break;
                case 2:
                    // The payload is a count followed by an int marker per slot, where 0 means a
                    // null slot, matching how ParcelWriter.writeArray writes it; a negative count
                    // throws NegativeArraySizeException.
                    Descriptor[] items = new Descriptor[p.readInt()];
                    for (int i = 0; i < items.length; i++) {
                        if (p.readInt() != 0) {
                            // A Descriptor has no fields, so its whole object is skipped by its
                            // header and an empty instance is stored.
                            p.setDataPosition(readObjectEnd(p));
                            items[i] = new Descriptor();
                        }
                    }
                    extras.items = items;
                    break;
                case 3:
                    extras.count = p.readInt();
                    break;
                case 4:
                    p.setDataPosition(readObjectEnd(p));
                    extras.payload = new PayloadInfo();
                    break;
                default:
                    break;
            }
        });
        return extras;
    }

    private static int readSize(Parcel parcel, int header) {
        // When the high 16 bits are all ones the header is in the long form and the size follows
        // in its own int, so 0xFFFF0002 followed by an int 8 gives size 8.
        if ((header & 0xFFFF0000) == 0xFFFF0000) {
            return parcel.readInt();
        }
        // The unsigned shift keeps the size in 0..0xFFFE; a signed shift would turn short-form
        // sizes of 0x8000 or more into negative numbers.
        return header >>> 16;
    }

    // Reads an object's header and returns the position just past its last field.
    private static int readObjectEnd(Parcel parcel) {
        int header = parcel.readInt();
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        int end = start + size;
        // A negative long-form size, or one that runs past the parcel's data, throws before the
        // position is ever moved there.
        if (size < 0 || end > parcel.dataSize()) {
            throw new BadParcelableException("Object size " + size + " at " + start + " overruns the parcel");
        }
        return end;
    }
}
