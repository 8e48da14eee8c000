/*
 * Issues increasing ints from 1 through an atomic counter, so concurrent callers each get a
 * different value.
 */
package com.melviro.offline.edsheeran;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out distinct request codes, so PendingIntents made for different purposes aren't merged
final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
