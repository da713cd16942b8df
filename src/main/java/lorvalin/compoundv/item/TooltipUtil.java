package lorvalin.compoundv.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * Tooltip text shared by the mod's items and block items. It uses common text classes only, so
 * the dedicated server can load the items that call it.
 */
public final class TooltipUtil {
    /**
     * About the width of a vanilla tooltip line in the default font.
     */
    private static final int MAXIMUM_LINE_LENGTH = 40;

    private TooltipUtil() {
    }

    /**
     * Adds the translated description as gray lines of at most 40 characters, breaking at spaces;
     * a line break in the translation starts a new line, and a word longer than a line stands on
     * its own.
     */
    public static void addWrappedDescription(List<class_2561> tooltip, String key) {
        String description = class_2561.method_43471(key).getString();
        for (String paragraph : description.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split(" +")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > MAXIMUM_LINE_LENGTH) {
                    tooltip.add(class_2561.method_43470(line.toString()).method_27692(class_124.field_1080));
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            tooltip.add(class_2561.method_43470(line.toString()).method_27692(class_124.field_1080));
        }
    }
}
