/*
 * Emptiness checks for object arrays in which a null array counts as empty, so isNotEmpty(null) is
 * false.
 */
package com.gartenix.slickjob.util;

public final class ArrayUtils {

    private ArrayUtils(){}

    public static boolean isEmpty(final Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(final Object[] array) {
        return !isEmpty(array);
    }
}
