/*
 * Null and zero-length strings are empty; whitespace-only strings are not.
 */
package com.peldelia.manage.util;

public class EmptyUtils {

    public static boolean isStringEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
