package com.mivorio.dev850235.app1031699;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes, so PendingIntents made for different requests never replace each other.
 */
final class RequestCodes {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Starts at 1 and is unique within one process only; codes repeat after a restart.
     */
    static int next() {
        return LAST.incrementAndGet();
    }
}
