/*
 * Exposes the digit conversion as the static toArabic call the editor uses for every number it
 * shows; a private helper does the mapping.
 */
package com.welvitix.app;

public final class ArabicDigitsKt {

    // Maps ASCII digits to Arabic-Indic digits (U+0660..U+0669)
    private static final String toArabicDigits(int n) {
        StringBuilder builder = new StringBuilder();
        String s = String.valueOf(n);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // For example, -42 becomes '-' followed by U+0664 and U+0662.
                c = (char) (c + 1584);
            }
            builder.append(c);
        }
        return builder.toString();
    }

    public static final String toArabic(int n) {
        return toArabicDigits(n);
    }
}
