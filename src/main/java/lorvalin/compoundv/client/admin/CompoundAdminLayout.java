/*
 * Maps a fixed 640×360 virtual canvas onto the real screen and holds the virtual rectangles for
 * every admin panel region. The constructor picks one uniform scale that fits the whole canvas,
 * then centres it, so the unused margin is split equally on one axis. Widgets are placed in
 * virtual coordinates. toScreenPixels turns a rectangle into integer screen pixels, and
 * toVirtualX/toVirtualY turn mouse positions back into canvas space. The static tab and row
 * helpers derive repeating rectangles from a count or an index.
 */
package lorvalin.compoundv.client.admin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompoundAdminLayout {
    public static final Rect WORK_AREA = new Rect(0, 0, 640, 360);
    public static final Rect HEADER = new Rect(0, 0, 640, 42);
    public static final Rect CONTENT = new Rect(0, 42, 640, 290);
    public static final Rect FOOTER = new Rect(0, 332, 640, 28);

    public static final Rect PLAYER_TARGET_LIST = new Rect(18, 70, 154, 250);
    public static final Rect PLAYER_CATALOG_LIST = new Rect(182, 70, 236, 250);
    public static final Rect PLAYER_INSPECTOR = new Rect(428, 54, 194, 266);
    public static final Rect MOB_CATALOG_LIST = new Rect(18, 70, 298, 250);
    public static final Rect MOB_INSPECTOR = new Rect(328, 54, 294, 266);
    public static final Rect MOB_INSPECTOR_CONTENT = new Rect(338, 62, 274, 248);
    public static final Rect MOB_PASSIVE_DESCRIPTION = new Rect(338, 108, 274, 102);
    public static final Rect MOB_PASSIVE_SOURCES = new Rect(338, 166, 274, 18);
    public static final Rect MOB_PASSIVE_REASON = new Rect(338, 186, 274, 18);
    public static final Rect MOB_RESOURCE_METERS = new Rect(338, 220, 274, 50);
    public static final Rect SETTINGS_LIST = new Rect(18, 70, 424, 224);
    public static final Rect SETTINGS_ACTIONS = new Rect(452, 70, 170, 224);
    public static final Rect SETTINGS_TOGGLE_COLUMN = new Rect(344, 70, 90, 224);
    public static final Rect MOB_POWER_CHANCE_FIELD = new Rect(465, 142, 144, 20);
    public static final Rect MOB_POWER_CHANCE_RESET = new Rect(465, 168, 144, 20);
    public static final Rect SETTINGS_RESET_PRIMARY = new Rect(465, 216, 144, 20);
    public static final Rect SETTINGS_RESET_ALL = new Rect(465, 248, 144, 20);

    private final float scale;
    private final float offsetX;
    private final float offsetY;

    public CompoundAdminLayout(int screenWidth, int screenHeight) {
        // Taking the smaller ratio keeps the aspect ratio and the whole canvas visible. For a
        // 1280×800 screen the ratios are 2.0 and 2.22, so the scale is 2.0. The canvas then fills
        // 1280×720, giving offsetX 0 and offsetY (800 − 720) / 2 = 40.
        this.scale = Math.min(screenWidth / 640.0F, screenHeight / 360.0F);
        this.offsetX = (screenWidth - 640.0F * this.scale) / 2.0F;
        this.offsetY = (screenHeight - 360.0F * this.scale) / 2.0F;
    }

    public float scale() { return this.scale; }
    public float offsetX() { return this.offsetX; }
    public float offsetY() { return this.offsetY; }
    /**
     * Inverse of the constructor's mapping. With scale 2 and offsetY 40, screen y 140 gives
     * virtual y 50, so hit tests can use the virtual Rect constants directly.
     */
    public double toVirtualX(double screenX) { return (screenX - this.offsetX) / this.scale; }
    public double toVirtualY(double screenY) { return (screenY - this.offsetY) / this.scale; }

    /**
     * Each edge is rounded separately rather than rounding the width. Rectangles that share a
     * virtual edge therefore land on the same pixel, with no gaps or overlaps between them. The
     * size is floored at 1 so very small scales still produce a drawable rectangle.
     */
    public IntRect toScreenPixels(Rect rect) {
        int left = Math.round(this.offsetX + rect.x() * this.scale);
        int top = Math.round(this.offsetY + rect.y() * this.scale);
        int right = Math.round(this.offsetX + (rect.x() + rect.width()) * this.scale);
        int bottom = Math.round(this.offsetY + (rect.y() + rect.height()) * this.scale);
        return new IntRect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    public static Rect tab(int index, int count) {
        int left = 18;
        // The 604-pixel strip from x 18 to 622 is split into count tabs with 4-pixel gaps between
        // them. For count 3, width = (604 − 8) / 3 = 198, and tab 1 starts at 18 + 202 = 220. Any
        // remainder from the integer division is left empty at the right end.
        int width = (604 - 4 * (count - 1)) / count;
        return new Rect(left + index * (width + 4), 11, width, 20);
    }

    public static Rect row(Rect list, int row, int rowHeight) {
        // Rows stack from the top of the list with no scroll offset. Subtracting 7 from the width
        // keeps rows clear of the 3-pixel scrollbar that CompoundAdminRender.scrollbar draws 5
        // pixels in from the list's right edge. Subtracting 2 from the height leaves a gap between
        // rows.
        return new Rect(list.x(), list.y() + row * rowHeight, list.width() - 7, rowHeight - 2);
    }

    @Environment(EnvType.CLIENT)
    public record Rect(int x, int y, int width, int height) {
        public boolean contains(double px, double py) {
            // Half-open on the right and bottom, so a point on the shared edge of two adjacent
            // rectangles hits only one of them.
            return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
        }
        public int right() { return this.x + this.width; }
        public int bottom() { return this.y + this.height; }
    }

    @Environment(EnvType.CLIENT)
    public record IntRect(int x, int y, int width, int height) {}
}
