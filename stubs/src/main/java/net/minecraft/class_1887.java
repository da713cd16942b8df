// Stand-in for the game's Enchantment (Minecraft 1.20.1, intermediary name class_1887).
package net.minecraft;

public class class_1887 {
    private final String id;

    class_1887(String id) {
        this.id = id;
    }

    /** The id stored in an item's enchantment list. */
    public String id() { return id; }
}
