/*
 * Checks strings with null counted as empty, or as a value equal only to another null.
 */
package com.quabelor.mindate.util;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        // A blank string such as " " has length 1 and is not empty.
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /** Two nulls are equal; null never equals a string. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
