/*
 * Equality helper that accepts nulls: two nulls count as equal, and a null never equals a
 * non-null.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * @return true when both are null or a equals b
     */
    public static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
