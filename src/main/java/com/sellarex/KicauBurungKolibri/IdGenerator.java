/*
 * Hands out ascending ints from a shared atomic counter, so concurrent callers never get the same
 * value.
 */
package com.sellarex.KicauBurungKolibri;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one on each call. */
class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        // The counter starts at 0, so the first call returns 1.
        return lastId.incrementAndGet();
    }
}
