// Stand-in for REI's Slot widget: shows the stacks of one recipe slot, marked as input or output.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.common.entry.EntryIngredient;

public class Slot extends Widget {
    private final Point point;
    private EntryIngredient entries;
    private boolean input;

    Slot(Point point) {
        this.point = point;
    }

    public Slot entries(EntryIngredient entries) {
        this.entries = entries;
        return this;
    }

    public Slot markInput() {
        this.input = true;
        return this;
    }

    public Slot markOutput() {
        this.input = false;
        return this;
    }
}
