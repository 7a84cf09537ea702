/*
 * Returns true only when the trimmed text as a whole matches Patterns.WEB_URL. Null, blank, or a
 * URL with other words around it gives false.
 */
package cn.soldalix.groups.util;

import android.util.Patterns;

/**
 * 判断一段文本是否就是一个网址（前后空白不计）。
 */
public final class LinkChecker {

    private LinkChecker() {
    }

    public static boolean isLink(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        return s.length() > 0 && Patterns.WEB_URL.matcher(s).matches();
    }
}
