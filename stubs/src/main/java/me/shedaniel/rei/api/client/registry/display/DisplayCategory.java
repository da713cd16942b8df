// Stand-in for REI's DisplayCategory: a recipe tab, with its title, icon, size and layout of each display.
package me.shedaniel.rei.api.client.registry.display;

import java.util.List;

import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.Renderer;
import me.shedaniel.rei.api.client.gui.widgets.Widget;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.class_2561;

public interface DisplayCategory<T extends Display> {
    CategoryIdentifier<? extends T> getCategoryIdentifier();

    class_2561 getTitle();

    Renderer getIcon();

    int getDisplayHeight();

    int getDisplayWidth(T display);

    List<Widget> setupDisplay(T display, Rectangle bounds);
}
