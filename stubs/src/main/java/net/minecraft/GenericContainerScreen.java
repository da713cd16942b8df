// Stand-in for the game's GenericContainerScreen (Minecraft 1.20.1, yarn name net.minecraft.client.gui.screen.ingame.GenericContainerScreen; its intermediary name is not in mc-names.tsv): a chest's screen, drawing nothing.
package net.minecraft;

public class GenericContainerScreen extends class_465<class_1707> {
    public GenericContainerScreen(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        this.field_2779 = 114 + handler.method_17388() * 18;
    }
}
