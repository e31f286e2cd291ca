package com.ni.lovebook.utils;

public class CheckUtil {

    /**
     * Cuts a name longer than maxLength to its first maxLength characters and "...".
     */
    public static String generateBookName(String name, int maxLength) {
        if (name == null) {
            return "";
        }
        return name.length() > maxLength ? name.substring(0, maxLength) + "..." : name;
    }
}
