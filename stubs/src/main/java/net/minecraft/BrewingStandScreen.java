// Stand-in for the game's BrewingStandScreen (Minecraft 1.20.1, yarn name net.minecraft.client.gui.screen.ingame.BrewingStandScreen; its intermediary name is not in mc-names.tsv): the brewing stand's screen, drawing nothing.
package net.minecraft;

public class BrewingStandScreen extends class_465<class_1708> {
    public BrewingStandScreen(class_1708 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
    }
}
