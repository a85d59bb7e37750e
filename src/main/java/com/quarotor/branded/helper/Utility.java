package com.quarotor.branded.helper;

public class Utility {

    /**
     * The text unchanged when it has at most max characters, else its first max characters and
     * "..." (97 + 3 keeps a Firebase parameter value within its limit of 100).
     */
    public static String truncate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max) + "...";
    }
}
