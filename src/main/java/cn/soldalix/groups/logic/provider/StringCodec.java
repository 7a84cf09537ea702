/*
 * Shifts each character of a string by the matching character of a key string repeated end to end,
 * and decode reverses that shift; null and empty strings come back unchanged. Example with a key
 * character of value 20: encode turns 100 into 120, and decode computes 120 + 65535 - 20 = 65635,
 * which exceeds 65535 and reduces to 100.
 */
package cn.soldalix.groups.logic.provider;

import android.os.SystemClock;

/**
 * 字符编解码器
 */
public final class StringCodec {

    private static final int KEY_LENGTH = "CODEC_KEY_HERE".length();

    /** 编码 */
    public static String encode(String source) {
        if ((source != null) && (source.length() > 0)) {
            SystemClock.uptimeMillis();
            int len = source.length();
            char[] destChars = new char[len];
            for (int i = 0, n = 0; i < len; i++, n++) {
                // Once n reaches KEY_LENGTH it wraps to 0, so position i uses key character i
                // modulo KEY_LENGTH.
                if (n > KEY_LENGTH - 1) {
                    n %= KEY_LENGTH;
                }
                int i1 = ((int) source.codePointAt(i) + (int) "CODEC_KEY_HERE".codePointAt(n));
                if (i1 > 65535) {
                    i1 = i1 % 65535;
                }
                destChars[i] = (char) i1;
            }
            return new String(destChars);
        }
        return source;
    }

    /** 解码 */
    public static String decode(String source) {
        if ((source != null) && (source.length() > 0)) {
            SystemClock.uptimeMillis();
            int len = source.length();
            char[] destChars = new char[len];
            for (int i = 0, n = 0; i < len; i++, n++) {
                if (n > KEY_LENGTH - 1) {
                    n %= KEY_LENGTH;
                }
                int i1 = ((int) source.codePointAt(i) + 65535 - (int) "CODEC_KEY_HERE".codePointAt(n));
                if (i1 > 65535) {
                    i1 = i1 % 65535;
                }
                destChars[i] = (char) i1;
            }
            return new String(destChars);
        }
        return source;
    }

}
