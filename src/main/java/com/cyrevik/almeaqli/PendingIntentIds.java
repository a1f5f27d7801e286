package com.cyrevik.almeaqli;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that PendingIntents made with them never replace each other.
 */
public final class PendingIntentIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIntentIds() {
    }

    public static int nextId() {
        // Starts at 1. Ids are distinct only within one process, because the counter restarts with
        // it.
        return lastId.incrementAndGet();
    }
}
