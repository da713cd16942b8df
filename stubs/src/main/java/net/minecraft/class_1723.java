// Stand-in for the game's PlayerScreenHandler (Minecraft 1.20.1, intermediary name class_1723).
package net.minecraft;

/**
 * The player's own slots, as the inventory screen shows them: 0 the crafting result, 1-4 the 2x2 crafting grid, 5-8 the
 * armour (head to feet), 9-35 the main rows, 36-44 the hotbar, 45 the offhand.
 */
public class class_1723 extends class_1703 {
    public final boolean field_7830;
    private final class_1657 owner;
    private final CraftingInventory craftingInput = new CraftingInventory(this, 2, 2);
    private final class_1277 craftingResult = new class_1277(1);

    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        this.field_7830 = onServer;
        this.owner = owner;
        addSlot(new class_1734(owner, craftingInput, craftingResult, 0, 154, 28));
        for (int i = 0; i < 4; i++) addSlot(new class_1735(craftingInput, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new class_1735(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) addSlot(new class_1735(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new class_1735(inventory, i, 8 + i * 18, 142));
        addSlot(new class_1735(inventory, 40, 77, 62));
    }

    @Override
    public boolean method_7597(class_1657 player) { return true; }

    /** The grid changed: on the server, the first crafting recipe that matches it makes the result. */
    @Override
    public void onContentChanged(class_1263 inventory) {
        class_1937 world = owner.method_37908();
        if (world.field_9236) return;
        craftingResult.method_5447(0, world.method_8433().method_8132(class_3956.field_17545, craftingInput, world)
                .map(recipe -> recipe.method_8116(craftingInput, world.method_30349())).orElse(class_1799.field_8037));
    }

    /** Closing the inventory: the result goes, and on the server what is left in the grid goes back to the player. */
    @Override
    public void method_7595(class_1657 player) {
        craftingResult.method_5448();
        if (!player.method_37908().field_9236) for (int i = 0; i < 4; i++) player.method_31548().method_7398(craftingInput.method_5441(i));
    }
}
