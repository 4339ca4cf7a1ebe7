package com.eldavex.utils;

public class KOICollectionUtils {

    /** True for a null or empty array. */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}
