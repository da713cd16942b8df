// Stand-in for the game's LootableContainerBlockEntity (Minecraft 1.20.1, intermediary name class_2621).
package net.minecraft;

public abstract class class_2621 extends class_2624 {
    protected class_2621(class_2591<?> type, class_2338 pos, class_2680 state, int size) { super(type, pos, state, size); }

    /** Fills the container from its loot table the first time it is opened; stand-in containers start without one. */
    public void method_11289(class_1657 player) {}
}
