/*
 * Compares two references with equals, counting two nulls as equal.
 */
package com.branerix.souidane;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
