/*
 * The app's start: the Capacitor bridge activity, with TripLocationPlugin registered before the
 * bridge loads its plugins.
 */
package com.ralvovia.driver;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TripLocationPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
