/*
 * Shared between the thread that cancels and the running work, which polls isCancelled.
 */
package com.lanrivia.app;

/**
 * Asks a running load, save or download to stop early.
 */
public interface CancelSignal {

    void cancel();

    boolean isCancelled();
}
