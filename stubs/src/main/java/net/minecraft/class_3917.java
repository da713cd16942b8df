// Stand-in for the game's ScreenHandlerType (Minecraft 1.20.1, intermediary name class_3917).
package net.minecraft;

/** A kind of screen handler: how the client makes its own copy of one the server opened. */
public class class_3917<T extends class_1703> {
    public static final class_3917<class_1707> field_17326 = new class_3917<>((syncId, inventory) -> new class_1707(class_3917.field_17326, syncId, inventory, 3));
    public static final class_3917<class_1708> BREWING_STAND = new class_3917<>(class_1708::new);

    private final Factory<T> factory;

    private class_3917(Factory<T> factory) {
        this.factory = factory;
    }

    /** The client's handler for a screen the server opened with this sync id. */
    public T create(int syncId, class_1661 playerInventory) {
        return factory.create(syncId, playerInventory);
    }

    public interface Factory<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
