package com.welvelor.login.utils;

public class StringUtils {

    /**
     * Null and the empty string count as empty; a string of blanks does not.
     */
    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
