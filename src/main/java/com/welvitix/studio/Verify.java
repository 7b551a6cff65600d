/*
 * Pure-Java checks that return "" on success or a short code on failure. value compares two
 * trimmed strings and rejects one that parses as a timestamp too far in the future. parse reads
 * ISO-like date-times into epoch milliseconds with the help of toEpoch. The class also holds a
 * polynomial fingerprint, substring-presence checks over text, and a plain scan for "updated_at"
 * in JSON.
 */
package com.welvitix.studio;

/** Verification helpers with no Android references. */
public final class Verify {

    private Verify() {}

    /** Verification marker string. */
    public static final String MARK = "WELVITIX_VERIFY_V1";

    /** Tolerance for a reading's timestamp being ahead of "now". */
    public static final long SKEW_MS = 60_000L;

    /**
     * Returns "" when the trimmed value matches the trimmed {@code expected} and is
     * not dated more than {@link #SKEW_MS} after {@code nowMs}. Otherwise returns
     * "ValueMismatch" or "FutureDate".
     */
    public static String value(String got, String expected, long nowMs) {
        // Null becomes empty, so null and "" count as matching.
        String g = got == null ? "" : got.trim();
        String e = expected == null ? "" : expected.trim();
        if (!g.equals(e)) return "ValueMismatch";
        // A value that is not a date parses to -1, so the future check only applies to dates. With
        // nowMs at 1000000, a reading at 1060000 passes and one at 1060001 returns FutureDate.
        long ts = parse(g);
        if (ts > 0 && ts > nowMs + SKEW_MS) return "FutureDate";
        return "";
    }

    /** "" when both counts are equal, else "CountMismatch". */
    public static String count(int pushed, int insideBox) {
        return pushed == insideBox ? "" : "CountMismatch";
    }

    /** True when the string parses as a date. */
    public static boolean isDate(String s) {
        return parse(s) > 0;
    }

    /**
     * Parse a timestamp into epoch milliseconds.
     *
     * Accepts YYYY-MM-DD, an optional T/space time, and an optional Z or
     * +HH:MM / -HH:MM offset after the seconds. Returns -1 when the string is
     * null, too short, not a date, or carries an out-of-range field.
     */
    public static long parse(String s) {
        if (s == null) return -1;
        s = s.trim();
        // At least YYYY-MM-DD is needed before any field is read.
        if (s.length() < 10) return -1;
        if (s.charAt(4) != '-' || s.charAt(7) != '-') return -1;
        try {
            int y = Integer.parseInt(s.substring(0, 4));
            int mo = Integer.parseInt(s.substring(5, 7));
            int d = Integer.parseInt(s.substring(8, 10));
            int h = 0, mi = 0, se = 0;
            // The hour, minute and second are read from fixed positions 11-12, 14-15 and 17-18. A
            // shorter string leaves later fields at 0, so YYYY-MM-DDTHH means HH:00:00.
            if (s.length() >= 13 && (s.charAt(10) == 'T' || s.charAt(10) == ' ')) {
                h = Integer.parseInt(s.substring(11, 13));
                if (s.length() >= 16) mi = Integer.parseInt(s.substring(14, 16));
                if (s.length() >= 19) se = Integer.parseInt(s.substring(17, 19));
            }
            // Day 31 is accepted for every month; toEpoch then simply counts that many days from
            // the start of the month.
            if (y < 2000 || y > 2100 || mo < 1 || mo > 12 || d < 1 || d > 31
                    || h > 23 || mi > 59 || se > 59) return -1;
            long ms = toEpoch(y, mo, d, h, mi, se) * 1000L;
            String tail = s;
            // An offset is only searched for after the seconds, starting at index 19, so a '-'
            // inside the date part is never taken as a sign.
            int i = s.length() >= 19 ? 19 : -1;
            int sign = -1;
            if (i > 0) {
                for (int p = i; p < s.length(); p++) {
                    char c = s.charAt(p);
                    if (c == '+' || c == '-') { sign = p; break; }
                }
            }
            // A trailing Z means the time is already UTC.
            if (i > 0 && tail.endsWith("Z")) {
                return ms;
            } else if (sign > 0 && s.length() >= sign + 6 && s.charAt(sign + 3) == ':') {
                int oh = Integer.parseInt(s.substring(sign + 1, sign + 3));
                int om = Integer.parseInt(s.substring(sign + 4, sign + 6));
                long off = (oh * 60L + om) * 60_000L;
                return ms + (s.charAt(sign) == '+' ? -off : off);
            }
            // A time with no zone is treated as UTC.
            return ms;
        } catch (Throwable ignore) {
            return -1;
        }
    }

    private static long toEpoch(int y, int mo, int d, int h, int mi, int se) {
        // Days-from-civil conversion, then seconds since the epoch.
        int yy = y - (mo <= 2 ? 1 : 0);
        long era = (yy >= 0 ? yy : yy - 399) / 400;
        long yoe = yy - era * 400;
        // Day of the shifted year: month 3 gives (153*0+2)/5 = 0, so March starts at day 0, and
        // month 1 gives (153*10+2)/5 = 306.
        long doy = (153L * (mo + (mo > 2 ? -3 : 9)) + 2) / 5 + d - 1;
        // Each 400-year era has 146097 days, and subtracting 719468 moves day 0 to the Unix epoch.
        long days = era * 146097 + (yoe * 365 + yoe / 4 - yoe / 100 + doy) - 719468;
        return ((days * 24 + h) * 60 + mi) * 60 + se;
    }

    /**
     * Content fingerprint: a 64-bit polynomial hash (multiplier 31) over the text,
     * emitted as "<hex, at least 12 digits>-<length>".
     */
    public static String fp(String text) {
        if (text == null) return "0-0";
        // The hash starts from a fixed seed and wraps on overflow under Java long arithmetic.
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) {
            h = h * 31L + text.charAt(i);
        }
        // Negative hashes print as 16 hex digits, so the padding only affects small values; an
        // empty string yields the seed's hex followed by "-0".
        String hex = Long.toHexString(h);
        while (hex.length() < 12) hex = "0" + hex;
        return hex + "-" + text.length();
    }

    /**
     * Returns "MissingText" when a non-empty entry of {@code ledgerTexts} is not in
     * {@code text}; otherwise, unless {@code proofUnread}, "CardMissing" when a
     * non-empty entry of {@code cardDescs} is not in {@code text}; else "".
     */
    public static String manual(String text, String[] ledgerTexts, String[] cardDescs,
                                boolean proofUnread) {
        // Null text becomes empty, so any non-empty required entry then fails.
        if (text == null) text = "";
        if (ledgerTexts != null) {
            for (int i = 0; i < ledgerTexts.length; i++) {
                String s = ledgerTexts[i];
                if (s != null && s.length() != 0 && text.indexOf(s) < 0) return "MissingText";
            }
        }
        // When proofUnread is true, the card descriptions are not checked at all.
        if (!proofUnread && cardDescs != null) {
            for (int i = 0; i < cardDescs.length; i++) {
                String s = cardDescs[i];
                if (s != null && s.length() != 0 && text.indexOf(s) < 0) return "CardMissing";
            }
        }
        return "";
    }

    /** How many non-empty entries of {@code wanted} occur in {@code text} as substrings. */
    public static int found(String text, String[] wanted) {
        int n = 0;
        if (wanted == null) return 0;
        for (int i = 0; i < wanted.length; i++) {
            String s = wanted[i];
            // Null or empty entries are skipped and never counted.
            if (s == null || s.length() <= 0) continue;
            if (text != null && text.indexOf(s) >= 0) n++;
        }
        return n;
    }

    /** The quoted value of "updated_at" in a JSON text, "" when absent. */
    public static String updatedAtOf(String json) {
        if (json == null) return "";
        // Finds the first occurrence of the key, then returns the text between the first pair of
        // double quotes after the next colon, without any real JSON parsing.
        int at = json.indexOf("\"updated_at\"");
        if (at < 0) return "";
        int colon = json.indexOf(':', at);
        if (colon < 0) return "";
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return "";
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return "";
        return json.substring(q1 + 1, q2);
    }
}
