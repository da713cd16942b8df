// Stand-in for the game's CraftingInventory (Minecraft 1.20.1, yarn name net.minecraft.inventory.CraftingInventory; its intermediary name is not in mc-names.tsv): a crafting grid that tells its screen handler of each change.
package net.minecraft;

public class CraftingInventory extends class_1277 implements class_8566 {
    private final class_1703 handler;

    public CraftingInventory(class_1703 handler, int width, int height) {
        super(width * height);
        this.handler = handler;
    }

    @Override
    public void method_5431() { handler.onContentChanged(this); }
}
