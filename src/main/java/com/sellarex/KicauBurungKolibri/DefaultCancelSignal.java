/*
 * A cancel flag whose volatile field makes one thread's cancel() visible to another thread polling
 * isCancelled().
 */
package com.sellarex.KicauBurungKolibri;

class DefaultCancelSignal implements CancelSignal {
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
