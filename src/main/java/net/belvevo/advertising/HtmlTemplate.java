/*
 * Fills %%name%% placeholders in an HTML template. Each public method substitutes %%adData%% first
 * and then one or two more placeholders. Every inserted value goes through escapeHtml, so it lands
 * as character references rather than markup.
 */
package net.belvevo.advertising;

import net.belvevo.internal.entity.AdViewSize;

import org.json.JSONException;

public class HtmlTemplate {
    public static String replaceAdData(String baseHtml, String adData) {

        return replaceEscaped(baseHtml, "%%adData%%", adData);
    }

    public static String replaceAdScale(String baseHtml, String adData, float scaleX) {

        String html = replaceAdData(baseHtml, adData);

        // A scale of 0.5f becomes "0.5", which is inserted as "&#x0030;&#x002E;&#x0035;".
        return replaceEscaped(html, "%%adScale%%", String.valueOf(scaleX));
    }

    public static String replaceAdViewSize(String baseHtml, String adData, AdViewSize viewSize) throws JSONException {
        String html = replaceAdData(baseHtml, adData);

        // A JSONException from toJson() propagates to the caller, and no string is returned.
        return replaceEscaped(html, "%%adViewSize%%", viewSize.toJson());
    }

    public static String replaceUseMraid(String baseHtml, String adData, boolean useMraid) {
        String html = replaceAdData(baseHtml, adData);

        return replaceEscaped(html, "%%useMraid%%", useMraid ? "1" : "0");
    }

    public static String replaceAdViewSizeAndMraid(String baseHtml, String adData, AdViewSize viewSize, boolean useMraid) throws JSONException {

        // replaceAdViewSize already fills adData, so only the MRAID flag is left.
        String html = replaceAdViewSize(baseHtml, adData, viewSize);

        return replaceEscaped(html, "%%useMraid%%", useMraid ? "1" : "0");
    }

    private static String replaceEscaped(String baseHtml, String before, String after) {

        // String.replace is literal, not a regex, and swaps every occurrence; a template without
        // the placeholder comes back unchanged.
        return baseHtml.replace(before, escapeHtml(after));
    }

    /**
     * Every character becomes a hex character reference, for example "a" becomes "&#x0061;", so no
     * inserted value can form markup.
     */
    private static String escapeHtml(String html) {

        StringBuilder escaped = new StringBuilder();
        for (int index = 0; index < html.length(); ) {
            // A surrogate pair gives one reference for its full code point, and the step skips
            // both of its chars.
            int codePoint = Character.codePointAt(html, index);
            escaped.append(String.format("&#x%04X;", codePoint));
            index += Character.charCount(codePoint);
        }

        return escaped.toString();
    }
}
