/*
 * Base for the tagged-field Parcelables: they hold no file descriptors, so describeContents is 0.
 */
package parcel;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
