/*
 * Builds the bind intent for a ConnectionKey: the key's action aimed at the key's package. When
 * no installed service answers it, a BindException with status 1 (service missing) is thrown.
 */
package playservices.common;

import android.content.Context;
import android.content.Intent;

import core.ConnectionStatus;

public final class IntentResolver {
    public static final int SERVICE_MISSING = 1;

    private IntentResolver() {
    }

    public static Intent buildIntent(Context context, ConnectionKey key) throws BindException {
        Intent intent = new Intent(key.key).setPackage(key.packageName);
        if (context.getPackageManager().resolveService(intent, 0) == null) {
            throw new BindException(new ConnectionStatus(SERVICE_MISSING, null, "No service answers " + key.key));
        }
        return intent;
    }
}
