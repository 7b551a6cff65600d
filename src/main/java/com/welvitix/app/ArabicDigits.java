/*
 * Holds a singleton with one method that turns an int's decimal form into Arabic-Indic digits,
 * leaving any minus sign unchanged.
 */
package com.welvitix.app;

final class ArabicDigits {
    public static final ArabicDigits INSTANCE = new ArabicDigits();

    private ArabicDigits() {
    }

    // Maps ASCII digits to Arabic-Indic digits (U+0660..U+0669)
    public final String toArabicDigits(int n) {
        StringBuilder builder = new StringBuilder();
        String s = String.valueOf(n);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                // 1584 is 0x630, so '0' at 0x30 lands at 0x660.
                c = (char) (c + 1584);
            }
            builder.append(c);
        }
        return builder.toString();
    }
}
