package com.hms_networks.americas.sc.extensions.string;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the SC extensions library's string helpers. */
public class StringUtils {
    /** Splits text at each delimiter, keeping empty parts. */
    public static List split(String text, String delimiter) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int at; (at = text.indexOf(delimiter, start)) >= 0; start = at + delimiter.length()) {
            parts.add(text.substring(start, at));
        }
        parts.add(text.substring(start));
        return parts;
    }
}
