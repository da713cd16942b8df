// Stand-in for the game's InventoryScreen (Minecraft 1.20.1, intermediary name class_490).
package net.minecraft;

public class class_490 extends class_485<class_1723> {
    /** Shows the player's own handler (its crafting grid), as the game's does. */
    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
    }

    /** In creative mode the creative inventory opens in its place. */
    @Override
    protected void method_25426() {
        if (field_22787.field_1761.hasCreativeInventory()) {
            field_22787.method_1507(new class_481(field_22787.field_1724, null, false));
            return;
        }
        super.method_25426();
    }

    /** Draws nothing: there is no renderer. */
    public static void method_48472(class_332 context, int x, int y, int size, org.joml.Quaternionf rotation,
            org.joml.Quaternionf cameraRotation, class_1309 entity) {}
}
