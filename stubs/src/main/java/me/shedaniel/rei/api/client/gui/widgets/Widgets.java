// Stand-in for REI's Widgets: makes the widgets of a recipe view.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import net.minecraft.class_2561;

/**
 * Base and arrow draw nothing, unlike REI's panel and arrow.
 */
public final class Widgets {
    private Widgets() {
    }

    public static Widget createRecipeBase(Rectangle bounds) {
        return new Widget();
    }

    public static Slot createSlot(Point point) {
        return new Slot(point);
    }

    public static Label createLabel(Point point, class_2561 text) {
        return new Label(point, text);
    }

    public static Widget createArrow(Point point) {
        return new Widget();
    }
}
