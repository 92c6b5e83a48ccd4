package com.solneren.app.util;

/**
 * String helpers.
 */
public class StrUtil {

    /**
     * True for null, "" and text made only of blanks.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Replaces the characters from start (inclusive) to end (exclusive) by '*', e.g.
     * replaceStar("13812345678", 3, 7) gives "138****5678". Null gives "", and a range past the
     * end of the text is cut to it.
     */
    public static String replaceStar(String str, int start, int end) {
        if (str == null) {
            return "";
        }
        int from = Math.max(0, Math.min(start, str.length()));
        int to = Math.max(from, Math.min(end, str.length()));
        StringBuilder sb = new StringBuilder(str);
        for (int i = from; i < to; i++) {
            sb.setCharAt(i, '*');
        }
        return sb.toString();
    }
}
