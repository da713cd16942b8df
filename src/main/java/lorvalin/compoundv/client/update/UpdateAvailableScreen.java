/*
 * Shows a screen for an available update: installed and newest version, a count of missed
 * releases, an expandable list of those releases with their changelogs, and buttons to open two
 * download pages or go back. All panel content is drawn in a fixed 310 by 300 space that is scaled
 * by menuScale and centered. Buttons and mouse handling work in screen coordinates, so they
 * convert with the same scale, left and top values. The click handler rebuilds row heights exactly
 * as the render pass lays them out, so the two must change together. Expansion, scroll offset and
 * measured content height are shared between rendering and input.
 */
package lorvalin.compoundv.client.update;

import lorvalin.compoundv.update.UpdateVersionResolver;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class UpdateAvailableScreen extends class_437 {
    private static final URI CURSEFORGE_FILES = URI.create("https://www.curseforge.com/minecraft/mc-mods/the-boys-unbalanced/files/all");
    private static final URI MODRINTH_VERSIONS = URI.create("https://modrinth.com/mod/the-boys-unbalanced/versions");
    /**
     * Unscaled panel size; every draw call inside the panel uses these units.
     */
    private static final int PANEL_WIDTH = 310;
    private static final int PANEL_HEIGHT = 300;
    /**
     * Colours are ARGB ints; withAlpha replaces their top byte for fading.
     */
    private static final int PANEL_COLOR = 0xE313191A;
    private static final int PANEL_BORDER = 0xB8D1C9B1;
    private static final int GRID_COLOR = 0x243E4942;
    private static final int CROSS_COLOR = 0x3A766D55;
    private static final int FOCUS = 0xFFE1B65A;
    private static final int MUTED = 0xFFB9C0B4;

    private final class_437 parent;
    private final UpdateVersionResolver.Result update;
    /**
     * Start time of the open animation, read on every render.
     */
    private final long openedAtMillis = class_156.method_658();
    /**
     * Index of the one expanded release, or -1 when all rows are collapsed.
     */
    private int expandedRelease = -1;
    /**
     * Vertical scroll of the release list in panel units, kept within 0 and content height minus
     * viewport height.
     */
    private double releaseScroll;
    /**
     * Measured during each render and read by the clamp and the scrollbar, so it is 0 before the
     * first frame and any scroll then clamps to 0.
     */
    private int releaseContentHeight;
    /**
     * Release list viewport (x, y, width, height) in unscaled panel units.
     */
    private static final int RELEASE_X = 18;
    private static final int RELEASE_Y = 112;
    private static final int RELEASE_WIDTH = 274;
    private static final int RELEASE_HEIGHT = 94;

    public UpdateAvailableScreen(class_437 parent, UpdateVersionResolver.Result update) {
        super(class_2561.method_43471("screen.compoundv.update_available"));
        this.parent = parent;
        this.update = update;
    }

    /**
     * Buttons are not drawn inside the scaled panel matrix, so their positions are scaled by hand
     * while their sizes stay fixed. At scale 1, (310 - 36) / 2 = 137 is capped to 124, giving a
     * 256-wide centered pair.
     */
    @Override
    protected void method_25426() {
        float scale = menuScale();
        int top = panelScreenY(scale);
        int physicalWidth = Math.round(PANEL_WIDTH * scale);
        int gap = 8;
        int width = Math.min(124, (physicalWidth - 28 - gap) / 2);
        int y = top + Math.round(218 * scale);
        int totalWidth = width * 2 + gap;
        int x = (field_22789 - totalWidth) / 2;
        method_37063(class_4185.method_46430(class_2561.method_43471("button.compoundv.update.curseforge"), button -> class_156.method_668().method_673(CURSEFORGE_FILES)).method_46434(x, y, width, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("button.compoundv.update.modrinth"), button -> class_156.method_668().method_673(MODRINTH_VERSIONS)).method_46434(x + width + gap, y, width, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("button.compoundv.update.close"), button -> method_25419()).method_46434((field_22789 - 124) / 2, top + Math.round(250 * scale), 124, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context);
        // The panel grows over 0.28 s, and its content fades in from 0.12 s to 0.48 s after
        // opening.
        float animation = (class_156.method_658() - openedAtMillis) / 1000f;
        float open = ease(clamp(animation / 0.28f));
        float content = ease(clamp((animation - 0.12f) / 0.36f));
        float scale = menuScale();
        int left = panelScreenX(scale);
        int top = panelScreenY(scale);

        context.method_51448().method_22903();
        // Scales about the screen centre by the open progress, then moves to the panel origin and
        // applies the menu scale, so later draws use panel coordinates.
        context.method_51448().method_46416(field_22789 / 2f, field_22790 / 2f, 0f);
        context.method_51448().method_22905(open, open, 1f);
        context.method_51448().method_46416(-field_22789 / 2f, -field_22790 / 2f, 0f);
        context.method_51448().method_46416(left, top, 0f);
        context.method_51448().method_22905(scale, scale, 1f);
        drawPanel(context, content);

        int c = Math.round(255 * content);
        context.method_27534(field_22793, class_2561.method_43471("screen.compoundv.update.heading"), 155, 15, withAlpha(0xFFF4EBDD, c));
        drawExplanation(context, c);
        drawVersions(context, c);
        context.method_27535(field_22793, class_2561.method_43469("screen.compoundv.update.missed", update.releases().size()), 18, 101, withAlpha(0xFFF4EBDD, c));
        drawReleaseAccordion(context, mouseX, mouseY, c, scale, left, top);
        context.method_27534(field_22793, class_2561.method_43471("screen.compoundv.update.escape_hint"), 155, 279, withAlpha(MUTED, c));
        context.method_51448().method_22909();
        // The superclass draws the buttons after the pop, so they are not affected by the open
        // animation or the panel scale.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void drawReleaseAccordion(class_332 context, int mouseX, int mouseY, int alpha, float scale, int left, int top) {
        // The clip rectangle is given in screen coordinates, so the viewport corners are scaled
        // and offset by hand.
        int clipX = left + Math.round(RELEASE_X * scale);
        int clipY = top + Math.round(RELEASE_Y * scale);
        int clipRight = left + Math.round((RELEASE_X + RELEASE_WIDTH) * scale);
        int clipBottom = top + Math.round((RELEASE_Y + RELEASE_HEIGHT) * scale);
        context.method_44379(clipX, clipY, clipRight, clipBottom);
        // Mouse position in unscaled panel coordinates
        double scaledMouseX = (mouseX - left) / scale;
        double scaledMouseY = (mouseY - top) / scale;
        // Rows start at the viewport top shifted up by the scroll offset; rows outside the
        // viewport are still laid out but get clipped.
        int y = RELEASE_Y - (int) Math.round(releaseScroll);
        for (int i = 0; i < update.releases().size(); i++) {
            UpdateVersionResolver.Release release = update.releases().get(i);
            List<class_5481> titleLines = field_22793.method_1728(class_2561.method_43470(release.title()), RELEASE_WIDTH - 26);
            // Titles wrap at 248 units; the height is 10 per line plus 8, at least 20, so one line
            // gives 20 and two give 28.
            int height = Math.max(20, titleLines.size() * 10 + 8);
            boolean hovered = scaledMouseX >= RELEASE_X && scaledMouseX < RELEASE_X + RELEASE_WIDTH && scaledMouseY >= y && scaledMouseY < y + height;
            int rowColor = hovered ? 0xFF394A47 : 0xFF283633;
            // The fill stops 2 units short of the row height, leaving a gap before the next row.
            context.method_25294(RELEASE_X, y, RELEASE_X + RELEASE_WIDTH, y + height - 2, withAlpha(rowColor, alpha));

            context.method_25294(RELEASE_X, y, RELEASE_X + 3, y + height - 2, withAlpha(i == expandedRelease ? FOCUS : PANEL_BORDER, alpha));
            context.method_27535(field_22793, class_2561.method_43470(i == expandedRelease ? "▼" : "▶"), RELEASE_X + 7, y + 6, withAlpha(i == expandedRelease ? FOCUS : MUTED, alpha));
            int titleY = y + 5;
            for (class_5481 line : titleLines) {
                context.method_35720(field_22793, line, RELEASE_X + 19, titleY, withAlpha(0xFFF4EBDD, alpha));
                titleY += 10;
            }
            y += height;

            if (i == expandedRelease) {
                List<class_5481> changelog = changelogLines(release);
                // The changelog block is 10 per line plus 10, at least 24.
                int contentHeight = Math.max(24, changelog.size() * 10 + 10);
                context.method_25294(RELEASE_X + 3, y - 2, RELEASE_X + RELEASE_WIDTH, y + contentHeight - 2, withAlpha(0xFF182321, alpha));
                int lineY = y + 3;
                for (class_5481 line : changelog) {
                    context.method_35720(field_22793, line, RELEASE_X + 9, lineY, withAlpha(0xFFC4C8DD, alpha));
                    lineY += 10;
                }
                y += contentHeight;
            }
        }
        // Adding the scroll back gives the full unscrolled list height; e.g. three collapsed
        // one-line rows give 60. Clamping happens here because the height is only known after
        // layout.
        releaseContentHeight = Math.max(0, y + (int) Math.round(releaseScroll) - RELEASE_Y);
        clampReleaseScroll();
        drawReleaseScrollbar(context, alpha);
        context.method_44380();
    }

    private List<class_5481> changelogLines(UpdateVersionResolver.Release release) {
        String changelog = removeTitleHeading(release.changelog());
        class_2561 text = changelog.isBlank()
                ? class_2561.method_43471("screen.compoundv.update.changelog_unavailable")
                : MarkdownText.parse(changelog);
        // Wrapped at 256 units, narrower than the row so it fits beside the left accent stripe.
        return new ArrayList<>(field_22793.method_1728(text, RELEASE_WIDTH - 18));
    }

    // Drops a leading "# " heading line, since the release title is already shown in the row
    private static String removeTitleHeading(String changelog) {
        if (changelog == null || changelog.isBlank()) return "";
        String normalized = changelog.replace("\r\n", "\n").replace('\r', '\n');
        int start = 0;
        while (start < normalized.length() && Character.isWhitespace(normalized.charAt(start))) start++;
        int firstLineEnd = normalized.indexOf('\n', start);
        String firstLine = normalized.substring(start, firstLineEnd < 0 ? normalized.length() : firstLineEnd).trim();
        // Only a single "# " heading counts, so "## Notes" is kept; "\n# 1.2\n- fix" becomes "-
        // fix", and "# 1.2" alone becomes "".
        if (!firstLine.startsWith("# ")) return normalized;
        return firstLineEnd < 0 ? "" : normalized.substring(firstLineEnd + 1).stripLeading();
    }

    private void drawReleaseScrollbar(class_332 context, int alpha) {
        // Shown only when the list is taller than the 94-unit viewport.
        if (releaseContentHeight <= RELEASE_HEIGHT) return;
        int x = RELEASE_X + RELEASE_WIDTH - 3;
        context.method_25294(x, RELEASE_Y, x + 2, RELEASE_Y + RELEASE_HEIGHT, withAlpha(0xFF17201F, alpha));
        // Thumb size matches the visible fraction, at least 12 units; e.g. content 188 gives 47,
        // and at the maximum scroll of 94 it sits at 112 + 47.
        int thumbHeight = Math.max(12, RELEASE_HEIGHT * RELEASE_HEIGHT / releaseContentHeight);
        double scrollRange = Math.max(1, releaseContentHeight - RELEASE_HEIGHT);
        int thumbY = RELEASE_Y + (int) Math.round((RELEASE_HEIGHT - thumbHeight) * releaseScroll / scrollRange);
        context.method_25294(x, thumbY, x + 2, thumbY + thumbHeight, withAlpha(FOCUS, alpha));
    }

    private void clampReleaseScroll() {
        releaseScroll = Math.max(0, Math.min(releaseScroll, Math.max(0, releaseContentHeight - RELEASE_HEIGHT)));
    }

    /**
     * Left clicks inside the viewport map to content space by adding the scroll, then walk the
     * rows using the same heights as the render pass. Only title rows toggle: clicking the
     * expanded row collapses it, and clicks on changelog text fall through to the superclass.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            float scale = menuScale();
            int left = panelScreenX(scale);
            int top = panelScreenY(scale);
            double localX = (mouseX - left) / scale;
            double localY = (mouseY - top) / scale;
            if (localX >= RELEASE_X && localX < RELEASE_X + RELEASE_WIDTH && localY >= RELEASE_Y && localY < RELEASE_Y + RELEASE_HEIGHT) {
                double releaseY = localY - RELEASE_Y + releaseScroll;
                int y = 0;
                for (int i = 0; i < update.releases().size(); i++) {
                    UpdateVersionResolver.Release release = update.releases().get(i);
                    var titleLines = field_22793.method_1728(class_2561.method_43470(release.title()), RELEASE_WIDTH - 26);
                    int height = Math.max(20, titleLines.size() * 10 + 8);
                    if (releaseY >= y && releaseY < y + height) {
                        expandedRelease = expandedRelease == i ? -1 : i;
                        return true;
                    }
                    y += height;
                    if (i == expandedRelease) y += Math.max(24, changelogLines(release).size() * 10 + 10);
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        float scale = menuScale();
        int left = panelScreenX(scale);
        int top = panelScreenY(scale);
        double localX = (mouseX - left) / scale;
        double localY = (mouseY - top) / scale;
        if (localX >= RELEASE_X && localX < RELEASE_X + RELEASE_WIDTH && localY >= RELEASE_Y && localY < RELEASE_Y + RELEASE_HEIGHT) {
            releaseScroll -= amount * 18;
            clampReleaseScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, amount);
    }

    private void drawPanel(class_332 context, float progress) {
        // A translucent shadow reaches 4 units past the panel, and the border is 4 units thick on
        // each side.
        context.method_25294(-4, -4, PANEL_WIDTH + 4, PANEL_HEIGHT + 4, 0x65000000);
        context.method_25294(0, 0, PANEL_WIDTH, PANEL_HEIGHT, PANEL_COLOR);
        context.method_25294(0, 0, PANEL_WIDTH, 4, PANEL_BORDER);
        context.method_25294(0, PANEL_HEIGHT - 4, PANEL_WIDTH, PANEL_HEIGHT, PANEL_BORDER);
        context.method_25294(0, 0, 4, PANEL_HEIGHT, PANEL_BORDER);
        context.method_25294(PANEL_WIDTH - 4, 0, PANEL_WIDTH, PANEL_HEIGHT, PANEL_BORDER);

        // Grid and cross alphas rise with the content fade, reaching 102 and 122.
        int grid = withAlpha(GRID_COLOR, Math.round(102 * progress));
        int cross = withAlpha(CROSS_COLOR, Math.round(122 * progress));
        // Vertical lines sit at x 54, 124, 194 and 264; crosses mark each point where they meet
        // the horizontal lines at y 54, 114, 174, 234 and 294.
        for (int x = 54; x < PANEL_WIDTH; x += 70) {
            context.method_25294(x, 4, x + 1, PANEL_HEIGHT - 4, grid);
            for (int y = 54; y < PANEL_HEIGHT; y += 60) {
                context.method_25294(x - 6, y, x + 7, y + 2, cross);
                context.method_25294(x, y - 6, x + 2, y + 7, cross);
            }
        }
        for (int y = 54; y < PANEL_HEIGHT; y += 60) {
            context.method_25294(4, y, PANEL_WIDTH - 4, y + 1, grid);
        }
    }

    private void drawExplanation(class_332 context, int alpha) {
        int y = 34;
        int maxWidth = PANEL_WIDTH - 40;
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43471("screen.compoundv.update.description"), maxWidth);
        for (class_5481 line : lines) {
            context.method_35719(field_22793, line, PANEL_WIDTH / 2, y, withAlpha(0xFFC4C8DD, alpha));
            y += 11;
            // Lines are drawn at y 34, 45 and 56; after that y reaches 67 and the loop stops, so
            // at most three lines show.
            if (y > 57) break;
        }
    }

    private void drawVersions(class_332 context, int alpha) {
        class_2561 oldVersion = class_2561.method_43470(update.installedVersion().getFriendlyString());
        class_2561 newVersion = class_2561.method_43470(update.newestVersion().getFriendlyString());
        class_2561 separator = class_2561.method_43470("  ->  ");
        // The width is measured unscaled so the row can be centred, then the 1.55 scale is applied
        // around (155, 76), which keeps that centre in place.
        int total = field_22793.method_27525(oldVersion) + field_22793.method_27525(separator) + field_22793.method_27525(newVersion);
        int x = (PANEL_WIDTH - total) / 2;
        int y = 76;
        float scale = 1.55f;

        context.method_51448().method_22903();
        context.method_51448().method_46416(PANEL_WIDTH / 2f, y, 0f);
        context.method_51448().method_22905(scale, scale, 1f);
        context.method_51448().method_46416(-PANEL_WIDTH / 2f, -y, 0f);
        context.method_27535(field_22793, oldVersion, x, y, withAlpha(MUTED, alpha));
        x += field_22793.method_27525(oldVersion);
        context.method_27535(field_22793, separator, x, y, withAlpha(0xFFF4EBDD, alpha));
        x += field_22793.method_27525(separator);
        context.method_27535(field_22793, newVersion, x, y, withAlpha(FOCUS, alpha));
        context.method_51448().method_22909();
    }

    @Override
    public void method_25419() {
        // Returns to the screen this one was opened from.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Fits the panel with margins of 12 and 14 units per side, kept between 0.6 and 1; e.g. a 300
     * by 250 screen gives min(0.89, 0.74) = 0.74. Below 0.6 the panel no longer fits.
     */
    private float menuScale() {
        float horizontal = (field_22789 - 24f) / PANEL_WIDTH;
        float vertical = (field_22790 - 28f) / PANEL_HEIGHT;
        return Math.max(0.60f, Math.min(1f, Math.min(horizontal, vertical)));
    }

    private int panelScreenX(float scale) {
        return Math.round((field_22789 - PANEL_WIDTH * scale) / 2f);
    }

    private int panelScreenY(float scale) {
        return Math.round((field_22790 - PANEL_HEIGHT * scale) / 2f);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Cubic ease-out: 0.5 maps to 0.875, and 0 and 1 map to themselves.
     */
    private static float ease(float value) {
        return 1f - (float) Math.pow(1f - value, 3.0);
    }

    private static int withAlpha(int color, int alpha) {
        // Clamps alpha to 0..255 and replaces the top byte; e.g. (0xFFF4EBDD, 128) gives
        // 0x80F4EBDD.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }
}
