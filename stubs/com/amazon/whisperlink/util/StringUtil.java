// Stand-in for the platform's string helpers.
package com.amazon.whisperlink.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
