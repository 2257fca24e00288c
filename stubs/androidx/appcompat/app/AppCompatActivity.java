/*
 * Stand-in for AndroidX's AppCompatActivity (an AAR, not served as a jar): an Activity whose
 * getLifecycle() follows its own create, start, resume, pause, stop and destroy calls and tells
 * its observers.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub extends Activity directly, unlike AndroidX, where FragmentActivity and
 * ComponentActivity sit between the two.
 */
public class AppCompatActivity extends Activity implements LifecycleOwner {
    private final OwnLifecycle lifecycle = new OwnLifecycle();

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handle(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handle(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handle(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handle(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handle(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handle(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    private final class OwnLifecycle extends Lifecycle {
        private final List<LifecycleObserver> observers = new CopyOnWriteArrayList<>();
        private volatile State state = State.INITIALIZED;

        void handle(Event event) {
            state = event.getTargetState();
            for (LifecycleObserver observer : observers) {
                if (observer instanceof LifecycleEventObserver) {
                    ((LifecycleEventObserver) observer).onStateChanged(AppCompatActivity.this, event);
                }
            }
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            observers.remove(observer);
        }

        @Override
        public State getCurrentState() {
            return state;
        }
    }
}
