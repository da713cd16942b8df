// Stand-in for the game's TextRenderer (Minecraft 1.20.1, intermediary name class_327): measures text at a fixed advance per character; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    /** Every glyph is measured at the default font's usual advance: 5 pixels plus 1 of spacing. */
    private static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;

    public class_327() {}

    /** Width in pixels; a section sign and the formatting code after it take no space. */
    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (c == '\u00a7') {
                index++;
            } else if (!Character.isLowSurrogate(c)) {
                width += CHAR_WIDTH;
            }
        }
        return width;
    }

    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    int width(class_5481 text) {
        return text instanceof Line line ? method_1727(line.text) : 0;
    }

    /** The longest start of the text that fits the width. */
    public String method_27523(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && method_1727(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /** Breaks the text into lines of at most the width, at spaces where it can and at line breaks always. */
    public List<class_5481> method_1728(class_5348 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (method_1727(candidate) <= width || line.isEmpty() && method_1727(word) <= width) {
                    line = candidate;
                    continue;
                }
                if (!line.isEmpty()) lines.add(new Line(line));
                while (method_1727(word) > width && width >= CHAR_WIDTH) {
                    String head = method_27523(word, width);
                    lines.add(new Line(head));
                    word = word.substring(head.length());
                }
                line = word;
            }
            lines.add(new Line(line));
        }
        return lines;
    }

    /** Returns the x just past the drawn text, as the game does; nothing is drawn. */
    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 vertexConsumers, class_327.class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_27525(text) + (shadow ? 1 : 0);
    }

    /** One wrapped line. */
    private static final class Line implements class_5481 {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** TextLayerType: NORMAL, SEE_THROUGH. */
    public static enum class_6415 {
        field_33993, field_33994;
    }
}
