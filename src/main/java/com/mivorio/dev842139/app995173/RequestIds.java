/*
 * Hands out request codes from one process-wide atomic counter; incrementAndGet starts from 0, so
 * the first code is 1, and concurrent callers get distinct values until the counter wraps.
 */
package com.mivorio.dev842139.app995173;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each time. */
final class RequestIds {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
