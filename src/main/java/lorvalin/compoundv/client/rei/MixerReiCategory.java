/*
 * Lays out each MixerReiDisplay in a 144 by 58 area on one row: first input slot, a "+" label,
 * second input slot, an arrow and the output slot. The title comes from a translation key and the
 * icon from the mixer item. The category identifier is the one MixerReiDisplay declares, which
 * ties the two together.
 */
package lorvalin.compoundv.client.rei;

import lorvalin.compoundv.mixer.ModMixer;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.client.gui.widgets.Widgets;
import me.shedaniel.rei.api.client.registry.display.DisplayCategory;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.util.EntryStacks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

@Environment(EnvType.CLIENT)
public final class MixerReiCategory implements DisplayCategory<MixerReiDisplay> {
    @Override
    public CategoryIdentifier<? extends MixerReiDisplay> getCategoryIdentifier() {
        return MixerReiDisplay.CATEGORY;
    }

    @Override
    public class_2561 getTitle() {
        return class_2561.method_43471("category.compoundv.mixer");
    }

    @Override
    public Renderer getIcon() {
        return EntryStacks.of(ModMixer.ITEM);
    }

    @Override
    public int getDisplayHeight() {
        return 58;
    }

    @Override
    public int getDisplayWidth(MixerReiDisplay display) {
        return 144;
    }

    @Override
    public List<Widget> setupDisplay(MixerReiDisplay display, Rectangle bounds) {
        List<Widget> widgets = new ArrayList<>();
        widgets.add(Widgets.createRecipeBase(bounds));
        // All widgets share the row 17 pixels below the top. The label is placed 5 lower to sit
        // level with the slots.
        int y = bounds.y + 17;
        // get(0) and get(1) need two input lists and at least one output list. MixerReiDisplay
        // always builds exactly two inputs, liquid first and ingredient second, plus one output
        // list.
        widgets.add(Widgets.createSlot(new Point(bounds.x + 13, y)).entries(display.getInputEntries().get(0)).markInput());
        widgets.add(Widgets.createLabel(new Point(bounds.x + 40, y + 5), class_2561.method_43470("+")).color(0x808080).noShadow());
        widgets.add(Widgets.createSlot(new Point(bounds.x + 55, y)).entries(display.getInputEntries().get(1)).markInput());
        // Slots sit at x offsets 13, 55 and 115 and the arrow at 80, all measured from bounds.x
        // within the 144 width.
        widgets.add(Widgets.createArrow(new Point(bounds.x + 80, y)));
        widgets.add(Widgets.createSlot(new Point(bounds.x + 115, y)).entries(display.getOutputEntries().get(0)).markOutput());
        return widgets;
    }
}
