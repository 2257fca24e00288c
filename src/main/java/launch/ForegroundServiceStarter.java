/*
 * Starts a service that must promote itself to the foreground (API 26 and above).
 */
package launch;

import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceStarter {
    private ForegroundServiceStarter() {
    }

    public static void start(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
