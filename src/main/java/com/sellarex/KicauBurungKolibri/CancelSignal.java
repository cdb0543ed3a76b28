/*
 * A one-way flag between threads: once cancelled, it stays cancelled.
 */
package com.sellarex.KicauBurungKolibri;

/** Set from one thread to stop work running on another. */
interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
