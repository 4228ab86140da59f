/*
 * Null-tolerant equality for values that may be null; a non-null a uses its own equals, so
 * equal(a, null) is false.
 */
package net.talnevik.soundtrackofpes2014;

public final class Values {

    private Values() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
