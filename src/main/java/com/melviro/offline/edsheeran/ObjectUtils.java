/*
 * Static, non-instantiable holder of a null-safe equality helper.
 */
package com.melviro.offline.edsheeran;

final class ObjectUtils {
    private ObjectUtils() {
    }

    // Null-safe equality: two nulls are equal, a null and a value are not.
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
