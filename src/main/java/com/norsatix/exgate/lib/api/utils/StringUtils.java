package com.norsatix.exgate.lib.api.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null stays null; any other object gives its toString(), an Editable's text for example.
     */
    public static String toString(Object object) {
        return object == null ? null : object.toString();
    }

    public static String toString(Object object, String defaultValue) {
        return object == null ? defaultValue : object.toString();
    }
}
