/*
 * Stand-in for Play services' entry point that hands out the fused location client.
 */
package fusedapi;

import android.content.Context;

import fusedimpl.FusedApiImpl;

public final class FusedClients {
    private FusedClients() {
    }

    public static FusedClient get(Context context) {
        return new FusedApiImpl(context.getApplicationContext());
    }
}
