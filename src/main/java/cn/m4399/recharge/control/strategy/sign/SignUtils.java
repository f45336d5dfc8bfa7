package cn.m4399.recharge.control.strategy.sign;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * The protocol encoding shared with the servers: the parts are joined, and the UTF-8 bytes
 * are Base64 encoded (URL safe, unwrapped).
 */
public class SignUtils {
    private static final String CHARSET = "UTF-8";
    /**
     * URL_SAFE writes '-' and '_' in place of '+' and '/'. NO_WRAP adds no line breaks.
     */
    private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

    public static String nativeEncode(String[] plain) {
        StringBuilder sb = new StringBuilder();
        for (String part : plain) {
            // Parts are joined with no separator, so the parts cannot be recovered from the
            // result.
            sb.append(part);
        }
        try {
            return Base64.encodeToString(sb.toString().getBytes(CHARSET), FLAGS);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this cannot be reached in practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reverses nativeEncode; null for input that is not such an encoding.
     */
    public static String nativeDecode(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Only bad Base64 gives null. Bytes that are not valid UTF-8 are replaced, not
            // refused.
            return new String(Base64.decode(encoded, FLAGS), CHARSET);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
