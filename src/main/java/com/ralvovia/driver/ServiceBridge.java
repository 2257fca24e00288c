/*
 * Binder handed to clients in the same process, so they can reach the running TripLocationService
 * directly.
 */
package com.ralvovia.driver;

import binders.LocalBinder;

public final class ServiceBridge extends LocalBinder {
    public final TripLocationService service;

    public ServiceBridge(TripLocationService service) {
        this.service = service;
    }
}
