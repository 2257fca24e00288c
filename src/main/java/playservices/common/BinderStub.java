/*
 * A Binder that is its own IInterface. With a non-null descriptor it attaches itself under that
 * descriptor, so queryLocalInterface finds it in the same process.
 */
package playservices.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BinderStub extends Binder implements IInterface {

    // kind is accepted for callers that pass one; nothing here depends on it.
    public BinderStub(String descriptor, int kind) {
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
