/*
 * Turns a small Markdown subset into one styled text component. parse splits the input into lines
 * and picks a base style and rewritten text from the line's prefix (heading, bullet, quote or
 * rule). parseInline then splits each line into spans for bold, italic, code and link markers,
 * each built on that base style. Only links whose target has an http or https scheme get a click
 * action; any other link keeps its link styling but no action.
 */
package lorvalin.compoundv.client.update;

import java.net.URI;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

@Environment(EnvType.CLIENT)
final class MarkdownText {
    private MarkdownText() {}

    static class_2561 parse(String markdown) {
        class_5250 result = class_2561.method_43473();
        // CRLF and lone CR are normalised to LF first; the -1 limit keeps trailing empty strings,
        // so blank lines at the end survive as line breaks.
        String[] lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String trimmed = line.stripLeading();
            // Counts leading whitespace characters; only bullets use it, and every other prefix
            // case drops the indentation.
            int indent = line.length() - trimmed.length();
            class_2583 base = class_2583.field_24360;
            // All three heading levels get the same style; only the marker length differs. "##x"
            // with no space matches no case and stays plain text.
            if (trimmed.startsWith("### ")) { line = trimmed.substring(4); base = class_2583.field_24360.method_10982(true).method_10977(class_124.field_1075); }
            else if (trimmed.startsWith("## ")) { line = trimmed.substring(3); base = class_2583.field_24360.method_10982(true).method_10977(class_124.field_1075); }
            else if (trimmed.startsWith("# ")) { line = trimmed.substring(2); base = class_2583.field_24360.method_10982(true).method_10977(class_124.field_1075); }
            else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) line = "  ".repeat(Math.min(3, indent / 2)) + "\u2022 " + trimmed.substring(2);
            else if (trimmed.startsWith("> ")) { line = trimmed.substring(2); base = class_2583.field_24360.method_10978(true).method_10977(class_124.field_1080); }
            else if (line.matches("^\\s*([-*_])\\1{2,}\\s*$")) { line = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"; base = class_2583.field_24360.method_10977(class_124.field_1063); }

            result.method_10852(parseInline(line, base));
            // A break goes between lines but not after the last, so n lines give n-1 breaks.
            if (i < lines.length - 1) result.method_27693("\n");
        }
        return result;
    }

    /**
     * Scans left to right and tries the markers in a fixed order: "**", "*", backtick, then
     * "[label](url)". A marker with no closing partner is not styled and is emitted as plain text.
     */
    private static class_5250 parseInline(String line, class_2583 base) {
        class_5250 result = class_2561.method_43473();
        int index = 0;
        while (index < line.length()) {
            // "**" is tested before the single '*' so "**a**" is read as one bold-styled span
            // rather than an empty italic one.
            if (line.startsWith("**", index)) {
                int end = line.indexOf("**", index + 2);
                if (end >= 0) {
                    result.method_10852(class_2561.method_43470(line.substring(index + 2, end)).method_10862(base.method_10982(true)));
                    index = end + 2;
                    continue;
                }
            }
            if (line.charAt(index) == '*') {
                int end = line.indexOf('*', index + 1);
                if (end >= 0) {
                    result.method_10852(class_2561.method_43470(line.substring(index + 1, end)).method_10862(base.method_10978(true)));
                    index = end + 1;
                    continue;
                }
            }
            if (line.charAt(index) == '`') {
                int end = line.indexOf('`', index + 1);
                if (end >= 0) {
                    result.method_10852(class_2561.method_43470(line.substring(index + 1, end)).method_10862(base.method_10977(class_124.field_1075)));
                    index = end + 1;
                    continue;
                }
            }
            if (line.charAt(index) == '[') {
                // The label runs up to the first "](" and the target up to the next ')', so a ')'
                // inside the target ends it early.
                int labelEnd = line.indexOf("](", index + 1);
                int urlEnd = labelEnd < 0 ? -1 : line.indexOf(')', labelEnd + 2);
                if (labelEnd >= 0 && urlEnd >= 0) {
                    String label = line.substring(index + 1, labelEnd);
                    String url = line.substring(labelEnd + 2, urlEnd);
                    class_2583 style = base.method_10977(class_124.field_1075).method_30938(true);
                    // Only http(s) links are made clickable
                    if (validHttpUrl(url)) style = style.method_10958(new class_2558(class_2558.class_2559.field_11749, url));
                    result.method_10852(class_2561.method_43470(label).method_10862(style));
                    index = urlEnd + 1;
                    continue;
                }
            }

            // Searching from start + 1 lets a marker that failed to pair be swallowed into the
            // plain run, so the loop always advances; e.g. "a [b" yields "a " and then "[b".
            int start = index;
            int nextSpecial = line.length();
            for (char special : new char[] {'*', '`', '['}) {
                int position = line.indexOf(special, start + 1);
                if (position >= 0) nextSpecial = Math.min(nextSpecial, position);
            }
            result.method_10852(class_2561.method_43470(line.substring(index, nextSpecial)).method_10862(base));
            index = nextSpecial;
        }
        return result;
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed string; a relative reference has a
     * null scheme and also returns false.
     */
    private static boolean validHttpUrl(String value) {
        try {
            String scheme = URI.create(value).getScheme();
            return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
