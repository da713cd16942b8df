// Stand-in for REI's Label widget: a line of text in a recipe view.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import net.minecraft.class_2561;

public class Label extends Widget {
    private final Point point;
    private final class_2561 text;
    private int color;
    private boolean shadow = true;

    Label(Point point, class_2561 text) {
        this.point = point;
        this.text = text;
    }

    public Label color(int color) {
        this.color = color;
        return this;
    }

    public Label noShadow() {
        this.shadow = false;
        return this;
    }
}
