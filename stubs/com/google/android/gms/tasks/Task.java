/*
 * Stand-in for Play services' task, the pending result of a location request: listeners learn on
 * the request's looper whether it was accepted, also when added after the outcome is known.
 */
package com.google.android.gms.tasks;

import android.os.Handler;

public final class Task<TResult> {
    private final Handler handler;
    private final boolean success;

    public Task(Handler handler, boolean success) {
        this.handler = handler;
        this.success = success;
    }

    public boolean isSuccessful() {
        return success;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        handler.post(() -> listener.onComplete(this));
        return this;
    }
}
