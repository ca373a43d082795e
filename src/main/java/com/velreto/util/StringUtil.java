/*
 * Helpers for server HTML: regex-based tag stripping, a display-width count, cutting text short
 * and removing pictures.
 */
package com.velreto.util;

/**
 * Text helpers for the HTML that the server sends.
 */
public class StringUtil {

    /** The text of an HTML fragment: tags dropped, the common entities decoded; never null. */
    public static String html2Text(String html) {
        if (html == null) {
            return "";
        }
        // The order matters: script and style blocks go first with their contents, then br tags
        // become newlines, then every other tag is dropped; the backreference makes a block end
        // only at its own closing tag.
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("<[^>]*>", "");
        // &amp; is replaced last, so &amp;lt; ends as the text &lt; rather than <.
        return text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    /** Length with each character outside ASCII counted twice. */
    public static int chineseLength(String value) {
        if (value == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < value.length(); i++) {
            // Counting is per UTF-16 char, so a character made of two surrogate chars counts 4.
            length += value.charAt(i) > 127 ? 2 : 1;
        }
        return length;
    }

    /** The first {@code max} characters, with {@code suffix} when something was cut. */
    public static String subString(String value, int max, String suffix) {
        // max counts chars, not chineseLength's width.
        if (value == null || value.length() <= max) {
            return value;
        }
        return value.substring(0, max) + suffix;
    }

    /** The HTML without its pictures, for the no-pictures mode. */
    public static String replaceImgTag(String html) {
        return html == null ? null : html.replaceAll("(?i)<img[^>]*>", "");
    }
}
