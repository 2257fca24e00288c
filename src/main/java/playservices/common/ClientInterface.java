/*
 * Marker for client objects that can be handed across a binder.
 */
package playservices.common;

import android.os.IInterface;

public interface ClientInterface extends IInterface {
}
