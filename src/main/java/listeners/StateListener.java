/*
 * Small listener picked by code: 8 is the plugin's registration in TripState, where owner is the
 * TripLocationPlugin; 9 listens to the fused location request's result and, when the request
 * failed, moves the owning TripLocationService to the platform providers.
 */
package listeners;

import com.ralvovia.driver.TripLocationService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class StateListener implements OnCompleteListener<Void> {
    public final int code;
    public final Object owner;

    public StateListener(int code, Object owner) {
        this.code = code;
        this.owner = owner;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        if (this.code == 9 && !task.isSuccessful()) {
            TripLocationService.startFallbackNow((TripLocationService) this.owner);
        }
    }
}
