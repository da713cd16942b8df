/*
 * Static drawing helpers shared by the admin screens, all working in the 640×360 virtual
 * coordinates defined by CompoundAdminLayout. shell paints the header, content and footer bands
 * and their captions. listRow, scrollbar and meter draw the recurring widgets, and wrapped prints
 * multi-line text. trim shortens any label with an ellipsis so it fits a pixel budget, and the
 * other helpers use it to keep text inside its rectangle.
 */
package lorvalin.compoundv.client.admin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class CompoundAdminRender {
    private CompoundAdminRender() {
    }

    public static void shell(class_332 context, class_327 textRenderer, class_2561 title, class_2561 footerContext) {
        shell(context, textRenderer, title, null, footerContext);
    }

    public static void shell(class_332 context, class_327 textRenderer, class_2561 title,
                             class_2561 headerContext, class_2561 footerContext) {
        CompoundAdminLayout.Rect h = CompoundAdminLayout.HEADER;
        CompoundAdminLayout.Rect c = CompoundAdminLayout.CONTENT;
        CompoundAdminLayout.Rect f = CompoundAdminLayout.FOOTER;
        // The content band is painted before the header and footer, so the bars at its edges are
        // drawn last.
        context.method_25294(c.x(), c.y(), c.right(), c.bottom(), CompoundAdminStyle.SURFACE);
        context.method_25294(h.x(), h.y(), h.right(), h.bottom(), CompoundAdminStyle.CREAM);
        context.method_25294(f.x(), f.y(), f.right(), f.bottom(), CompoundAdminStyle.CREAM);
        context.method_51439(textRenderer, trim(textRenderer, title, 142), 18, 17, CompoundAdminStyle.CREAM_DARK, false);
        if (headerContext != null && !headerContext.getString().isEmpty()) {
            class_2561 value = trim(textRenderer, headerContext, 140);
            // Right-aligned so the text ends at x 622, matching the right margin of the tab strip.
            context.method_51439(textRenderer, value, 622 - textRenderer.method_27525(value), 17, CompoundAdminStyle.CREAM_DARK, false);
        }
        if (footerContext != null && !footerContext.getString().isEmpty()) {
            class_2561 value = trim(textRenderer, footerContext, 190);
            context.method_51439(textRenderer, value, 622 - textRenderer.method_27525(value), 342,
                    CompoundAdminStyle.CREAM_DARK, false);
        }
    }

    public static void listRow(class_332 context, class_327 renderer, CompoundAdminLayout.Rect row,
                               class_2561 name, class_2561 badge, boolean selected) {
        listRow(context, renderer, row, name, badge, selected, false);
    }

    public static void listRow(class_332 context, class_327 renderer, CompoundAdminLayout.Rect row,
                               class_2561 name, class_2561 badge, boolean selected, boolean disabled) {
        // The background colour goes by priority: a disabled row wins over a selected one.
        context.method_25294(row.x(), row.y(), row.right(), row.bottom(),
                disabled ? CompoundAdminStyle.ROW_DISABLED : selected ? CompoundAdminStyle.ROW_SELECTED : CompoundAdminStyle.ROW);
        if (selected) context.method_49601(row.x(), row.y(), row.width(), row.height(), CompoundAdminStyle.BORDER);
        // The badge box is the text width plus 10, capped at 62, and the name gets what is left
        // after 16 pixels of padding. For a 147-wide row with a 30-pixel badge, badgeWidth is 40
        // and nameWidth is 91.
        int badgeWidth = badge == null ? 0 : Math.min(62, renderer.method_27525(badge) + 10);
        int nameWidth = row.width() - 16 - badgeWidth;
        context.method_51439(renderer, trim(renderer, name, nameWidth), row.x() + 7, row.y() + 7,
                disabled ? CompoundAdminStyle.TEXT_DISABLED : CompoundAdminStyle.TEXT, false);
        if (badge != null) {
            int bx = row.right() - badgeWidth - 5;
            context.method_25294(bx, row.y() + 4, row.right() - 4, row.bottom() - 4,
                    disabled ? CompoundAdminStyle.BADGE_DISABLED : CompoundAdminStyle.BADGE);
            // Centres the badge text in its box. A badge wider than 52 pixels is capped at 62 and
            // is not trimmed, so it may spill past the box.
            context.method_51439(renderer, badge, bx + (badgeWidth - renderer.method_27525(badge)) / 2, row.y() + 7,
                    disabled ? CompoundAdminStyle.TEXT_DISABLED : CompoundAdminStyle.TEXT, false);
        }
    }

    public static int wrapped(class_332 context, class_327 renderer, class_2561 text, int x, int y, int width,
                              int maxLines, int color) {
        int line = 0;
        // Lines are spaced 10 pixels apart, and lines beyond maxLines are dropped silently.
        for (class_5481 ordered : renderer.method_1728(text, width)) {
            if (line >= maxLines) break;
            context.method_51430(renderer, ordered, x, y + line * 10, color, false);
            line++;
        }
        // Returns the y just below the last drawn line, so callers can stack more content. Drawing
        // 3 lines from y 100 returns 130, and no lines returns y unchanged.
        return y + line * 10;
    }

    public static void scrollbar(class_332 context, CompoundAdminLayout.Rect list, int size, int visible, int scroll) {
        // Nothing is drawn unless the content overflows, which also keeps max below from being
        // zero.
        if (size <= visible) return;
        int x = list.right() - 5;
        context.method_25294(x, list.y(), x + 3, list.bottom(), CompoundAdminStyle.TRACK);
        // The thumb is proportional to the visible fraction, with a minimum of 14 pixels. For
        // height 250, 10 visible of 40 gives 62.5, rounded to 63. The thumb then moves over the
        // remaining 187 pixels, so scroll 15 of max 30 puts its top 94 pixels down.
        int thumb = Math.max(14, Math.round(list.height() * visible / (float) size));
        int max = size - visible;
        int top = list.y() + Math.round((list.height() - thumb) * scroll / (float) max);
        context.method_25294(x, top, x + 3, top + thumb, CompoundAdminStyle.BORDER);
    }

    public static void meter(class_332 context, class_327 renderer, class_2561 label, double value,
                             int x, int y, int width, int color) {
        // The value is clamped before both the label and the bar, so 130 shows as 100% with a full
        // bar.
        class_2561 percent = class_2561.method_43470(Math.round(clamp(value)) + "%");
        context.method_51439(renderer, label, x, y, CompoundAdminStyle.MUTED, false);
        context.method_51439(renderer, percent, x + width - renderer.method_27525(percent), y, CompoundAdminStyle.TEXT, false);
        context.method_25294(x, y + 11, x + width, y + 16, CompoundAdminStyle.TRACK);
        int fill = (int) Math.round(width * clamp(value) / 100.0D);
        if (fill > 0) context.method_25294(x, y + 11, x + fill, y + 16, color);
    }

    public static class_2561 trim(class_327 renderer, class_2561 text, int width) {
        // Text that fits is returned unchanged. Otherwise the plain string from getString() is cut
        // to the width minus the ellipsis width, and the ellipsis is appended. The cut width is
        // floored at 0, so a tiny budget yields only the ellipsis.
        return renderer.method_27525(text) <= width ? text : class_2561.method_43470(
                renderer.method_27523(text.getString(), Math.max(0, width - renderer.method_1727("…"))) + "…");
    }

    private static double clamp(double value) {
        // NaN and infinities become 0 rather than reaching Math.round and the fill width.
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
    }
}
