/*
 * Converts in both directions between canvas units and screen pixels and defines every menu region
 * in canvas units. An instance is built per screen size and holds the scale and centring offsets.
 * Rendering converts canvas rectangles to screen space with toScreen or toScreenPixels, while
 * input converts screen points back with toVirtual or contains. The static region factories derive
 * each row, tab and badge from the list and rail rectangles, so they need no instance.
 */
package lorvalin.compoundv.client.controls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Immutable geometry of the Compound controls menu.
 *
 * <p>All regions are given on a fixed 640x360 virtual canvas, which is scaled
 * uniformly to fit the screen and centred on it.
 */
@Environment(EnvType.CLIENT)
public final class CompoundMenuLayout {
    public static final int CANVAS_WIDTH = 640;
    public static final int CANVAS_HEIGHT = 360;
    public static final int ABILITY_COUNT = 4;
    public static final int ABILITY_ROW_HEIGHT = 38;
    public static final int ABILITY_ROW_GAP = 5;

    public static final Rect CANVAS = new Rect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

    public static final Rect CATEGORY_RAIL = new Rect(22, 10, 306, 38);
    public static final Rect LEFT_CONTENT_FIELD = new Rect(22, 48, 306, 278);

    public static final Rect ABILITY_LIST = new Rect(30, 58, 290, 167);
    /**
     * Derived values: the list ends at 225 and the divider sits at 235 with bottom 236. The
     * description starts at 244 with height 326 - 236 - 8 = 82, so it ends flush with the left
     * content field at 326.
     */
    public static final Rect DESCRIPTION_DIVIDER = new Rect(30, ABILITY_LIST.bottom() + 10, 290, 1);
    public static final Rect DESCRIPTION_REGION = new Rect(30, DESCRIPTION_DIVIDER.bottom() + 8, 290,
            LEFT_CONTENT_FIELD.bottom() - DESCRIPTION_DIVIDER.bottom() - 8);

    public static final Rect PLAYER_STAGE = new Rect(366, 10, 262, 318);
    public static final Rect POWER_NAME = new Rect(420, 24, 180, 28);
    public static final Rect GAUGE_PAIR = new Rect(349, 58, 34, 252);
    public static final Rect EMPOWERED_TAB = new Rect(388, 58, 28, 42);
    public static final Rect MODEL_VIEWPORT = new Rect(416, 40, 204, 288);
    public static final Rect FOOTER = new Rect(0, 332, 640, 28);
    public static final Point PLAYER_ANCHOR = new Point(510, 322);

    private static final int CATEGORY_TAB_GAP = 3;
    private static final int CATEGORY_TAB_WIDTH = 100;
    private static final int SLOT_BADGE_X = 36;
    private static final int SLOT_BADGE_WIDTH = 27;
    private static final int KEY_BADGE_X = 274;
    private static final int KEY_BADGE_WIDTH = 38;

    private final int screenWidth;
    private final int screenHeight;
    private final float scale;
    private final float offsetX;
    private final float offsetY;

    public CompoundMenuLayout(int screenWidth, int screenHeight) {
        // Positive sizes keep scale above zero, which the division in toVirtualX and toVirtualY
        // relies on.
        if (screenWidth <= 0 || screenHeight <= 0) {
            throw new IllegalArgumentException("Screen dimensions must be positive");
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The smaller axis ratio wins so the whole canvas fits, and the other axis is centred.
        // Example: 1000x720 gives min(1.5625, 2.0) = 1.5625, so offsetX is 0 and offsetY is (720 -
        // 562.5) / 2 = 78.75.
        this.scale = Math.min(screenWidth / (float) CANVAS_WIDTH,
                screenHeight / (float) CANVAS_HEIGHT);
        this.offsetX = (screenWidth - CANVAS_WIDTH * this.scale) * 0.5F;
        this.offsetY = (screenHeight - CANVAS_HEIGHT * this.scale) * 0.5F;
    }

    public int screenWidth() { return screenWidth; }
    public int screenHeight() { return screenHeight; }
    public float scale() { return scale; }
    public float offsetX() { return offsetX; }
    public float offsetY() { return offsetY; }

    public float toScreenX(double virtualX) {
        return offsetX + (float) virtualX * scale;
    }

    public float toScreenY(double virtualY) {
        return offsetY + (float) virtualY * scale;
    }

    /**
     * Inverse of toScreenX; points in the letterbox bars map below 0 or past the canvas width.
     */
    public double toVirtualX(double screenX) {
        return (screenX - offsetX) / scale;
    }

    public double toVirtualY(double screenY) {
        return (screenY - offsetY) / scale;
    }

    public PointD toVirtual(double screenX, double screenY) {
        return new PointD(toVirtualX(screenX), toVirtualY(screenY));
    }

    /**
     * Keeps fractional edges; width and height come from the converted corners.
     */
    public PhysicalRect toScreen(Rect rect) {
        return new PhysicalRect(
                toScreenX(rect.x()), toScreenY(rect.y()),
                toScreenX(rect.right()), toScreenY(rect.bottom()));
    }

    /**
     * Rounds the outer scaled rectangle to guaranteed integer pixels. Every edge
     * is converted independently, so adjacent source regions share identical seams.
     */
    public IntRect toScreenPixels(Rect rect) {
        int left = Math.round(toScreenX(rect.x()));
        int top = Math.round(toScreenY(rect.y()));
        int right = Math.round(toScreenX(rect.right()));
        int bottom = Math.round(toScreenY(rect.bottom()));
        // Width and height are kept at least 1, so a thin region such as the 1-unit divider still
        // covers a pixel when scaled down. Example: at scale 0.4 with zero offset the divider
        // edges 235 and 236 become 94.0 and 94.4, both round to 94, and the height becomes 1.
        return new IntRect(left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    /**
     * Hit tests run in canvas units, so the region rectangles can be used directly with mouse
     * coordinates.
     */
    public boolean contains(Rect rect, double screenX, double screenY) {
        return rect.contains(toVirtualX(screenX), toVirtualY(screenY));
    }

    public boolean isInsideCanvas(double screenX, double screenY) {
        return contains(CANVAS, screenX, screenY);
    }

    public static Rect categoryTab(int index) {
        checkIndex(index, 3, "category");
        // Tabs step by 103 units from x 22, so index 2 starts at 228 and ends at 328, the right
        // edge of the rail.
        return new Rect(CATEGORY_RAIL.x() + index * (CATEGORY_TAB_WIDTH + CATEGORY_TAB_GAP),
                CATEGORY_RAIL.y(), CATEGORY_TAB_WIDTH, CATEGORY_RAIL.height());
    }

    public static Rect abilityRow(int index) {
        checkIndex(index, ABILITY_COUNT, "ability row");
        // Rows step by 43 units, so row 3 starts at 187 and ends at 225, the bottom of the ability
        // list.
        return new Rect(ABILITY_LIST.x(), ABILITY_LIST.y() + index * (ABILITY_ROW_HEIGHT + ABILITY_ROW_GAP),
                ABILITY_LIST.width(), ABILITY_ROW_HEIGHT);
    }

    public static Rect slotBadge(int index) {
        Rect row = abilityRow(index);
        // Badge, icon, body and key columns sit at fixed canvas x positions. The body spans 65 to
        // 274, meeting the key badge at 274, and the icon at 69 to 99 lies inside the body. Each
        // of these factories throws for an index outside 0..3 through abilityRow.
        return new Rect(SLOT_BADGE_X, row.y() + 6, SLOT_BADGE_WIDTH, 26);
    }

    public static Rect abilityIcon(int index) {
        Rect row = abilityRow(index);
        return new Rect(69, row.y() + 4, 30, 30);
    }

    public static Rect abilityBody(int index) {
        Rect row = abilityRow(index);
        return new Rect(65, row.y(), 209, row.height());
    }

    public static Rect keyBadge(int index) {
        Rect row = abilityRow(index);
        return new Rect(KEY_BADGE_X, row.y() + 8, KEY_BADGE_WIDTH, 22);
    }

    @Environment(EnvType.CLIENT)
    public record Point(int x, int y) {
    }

    @Environment(EnvType.CLIENT)
    public record PointD(double x, double y) {
    }

    @Environment(EnvType.CLIENT)
    public record Rect(int x, int y, int width, int height) {
        public Rect {
            if (width < 0 || height < 0) {
                throw new IllegalArgumentException("Rectangle dimensions cannot be negative");
            }
        }

        public int right() { return x + width; }
        public int bottom() { return y + height; }

        /**
         * Half-open: the right and bottom edges are outside, so adjacent rectangles never both
         * claim a point on a shared edge.
         */
        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }

        /**
         * True when this rectangle lies wholly within outer; touching edges count as inside.
         */
        public boolean isInside(Rect outer) {
            return x >= outer.x && y >= outer.y && right() <= outer.right() && bottom() <= outer.bottom();
        }
    }

    @Environment(EnvType.CLIENT)
    public record PhysicalRect(float left, float top, float right, float bottom) {
        public float width() { return right - left; }
        public float height() { return bottom - top; }

        public boolean contains(double pointX, double pointY) {
            return pointX >= left && pointX < right && pointY >= top && pointY < bottom;
        }
    }

    @Environment(EnvType.CLIENT)
    public record IntRect(int x, int y, int width, int height) {
        public int right() { return x + width; }
        public int bottom() { return y + height; }

        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    private static void checkIndex(int index, int count, String name) {
        if (index < 0 || index >= count) {
            // The message gives the valid range, for example 0..3 for ability rows.
            throw new IndexOutOfBoundsException(name + " index " + index + " outside 0.." + (count - 1));
        }
    }
}
