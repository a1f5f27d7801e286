package com.cyrevik.almeaqli;

/**
 * Compares playlist fields that may be null.
 */
public final class PlaylistFieldComparator {

    private PlaylistFieldComparator() {
    }

    /**
     * True when both are null or <code>a.equals(b)</code>.
     */
    public static boolean equal(Object a, Object b) {
        // A null on one side only gives false without calling equals; two nulls give true.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
