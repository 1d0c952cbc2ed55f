/*
 * Hands out ints 1, 2, 3 and so on from one atomic counter, so concurrent calls get distinct
 * values.
 */
package com.branerix.souidane;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
