/*
 * The volatile field makes a cancel set on one thread visible to readers on other threads, and the
 * flag never resets.
 */
package com.lanrivia.app;

/**
 * A cancel flag that one thread sets and another reads.
 */
public class SimpleCancelSignal implements CancelSignal {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
