package cn.m4399.recharge.utils.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers; the number parsers fall back to a default instead of throwing.
 */
public class StringUtils {
    /** The placeholder that sectionFormat replaces with the styled section. */
    private static final String SECTION_HOLDER = "%1s";

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static int str2Int(String str, int def) {
        try {
            // A null str also throws inside the try and gives def.
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double str2Double(String str, double def) {
        try {
            return Double.parseDouble(str.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 是否为非空的纯数字串
     */
    public static boolean checkDigitalString(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * UTF-8 URL 编码；null 得到 ""
     */
    public static String URLEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * MD5 of the UTF-8 bytes, as 32 lowercase hex chars.
     */
    public static String strToMd5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // MD5 and UTF-8 are always present in Java, so the catches only rethrow them
            // unchecked.
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            return toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0x0f undoes sign extension, e.g. byte 0xAB (-85) gives "a" then "b";
            // leading zero digits are kept, so the result is always 32 chars.
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }

    /**
     * Whether money fits the allowed amounts: a comma list whose items are single sums or
     * inclusive "low-high" ranges, e.g. "10,50-100" takes 10 and 50 to 100. Money must be an
     * integer.
     */
    public static boolean match(String money, String sdkAllowMoney) {
        // checkDigitalString rejects "-5", "1.5" and " 10" before any parsing.
        if (isEmpty(sdkAllowMoney) || !checkDigitalString(money)) {
            return false;
        }
        // A digit string beyond int range becomes -1, which no item can match.
        int je = str2Int(money, -1);

        String[] items = sdkAllowMoney.split(",");
        for (String item : items) {
            // The first dash splits the item; str2Int trims both sides, so "10, 50 - 100" works,
            // and a bound that does not parse becomes -1, which skips the range.
            int dash = item.indexOf('-');
            if (dash < 0) {
                if (str2Int(item, -1) == je) {
                    return true;
                }
            } else {
                int low = str2Int(item.substring(0, dash), -1);
                int high = str2Int(item.substring(dash + 1), -1);
                // e.g. "50-100" takes 50, 75 and 100, while "100-50" takes nothing.
                if (low >= 0 && high >= 0 && je >= low && je <= high) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Index of the sum closest to money; the first one wins a tie, and 0 is returned when money
     * is not a number.
     */
    public static int findMatchestSum(String money, String[] sums) {
        int index = 0;
        // NaN marks unparsable input, so one check covers null and text that is not a number.
        double je = str2Double(money, Double.NaN);
        if (Double.isNaN(je)) {
            return index;
        }

        double minDiff = Double.MAX_VALUE;
        for (int i = 0; i < sums.length; i++) {
            double sum = str2Double(sums[i], Double.NaN);
            // Sums that do not parse are skipped; if none parse, index stays 0.
            if (Double.isNaN(sum)) {
                continue;
            }
            double diff = Math.abs(sum - je);
            // Strict less-than keeps the earlier index on a tie, e.g. money 15 with sums {10, 20}
            // gives 0.
            if (diff < minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        return index;
    }

    /**
     * Puts section in place of the "%1s" in pattern and applies the styles to the section only.
     * A pattern without the placeholder is followed by the section.
     */
    public static SpannableStringBuilder sectionFormat(String section, String pattern,
                                                       CharacterStyle[] styles) {
        if (section == null) {
            section = "";
        }
        if (pattern == null) {
            pattern = SECTION_HOLDER;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        int start = pattern.indexOf(SECTION_HOLDER);
        if (start < 0) {
            builder.append(pattern);
            // Here the section starts right after the pattern, e.g. pattern "Pay " and section
            // "10" style chars 4 to 6.
            start = builder.length();
            builder.append(section);
        } else {
            builder.append(pattern.substring(0, start));
            builder.append(section);
            // Only the first placeholder is replaced; any later one stays as text.
            builder.append(pattern.substring(start + SECTION_HOLDER.length()));
        }

        int end = start + section.length();
        if (styles != null) {
            for (CharacterStyle style : styles) {
                // Exclusive bounds leave text later inserted at either edge of the section
                // unstyled.
                builder.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * 半角标点转为全角标点，字母、数字和空格不变
     */
    public static String pucToSBC(String input) {
        if (input == null) {
            return null;
        }
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // 33 to 126 is printable ASCII without the space; letters and digits are left alone.
            if (c[i] > 32 && c[i] < 127 && !Character.isLetterOrDigit(c[i])) {
                // 65248 is the distance from ASCII to its full-width form, e.g. ',' (44) becomes
                // U+FF0C.
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * 判断url中是否有指定的关键字
     *
     * @return true 包含
     */
    public static boolean hasKeyword(String url, String keyword) {
        return url != null && keyword != null && url.contains(keyword);
    }
}
