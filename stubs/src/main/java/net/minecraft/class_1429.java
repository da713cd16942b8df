// Stand-in for the game's AnimalEntity (Minecraft 1.20.1, intermediary name class_1429).
package net.minecraft;

import java.util.UUID;

public abstract class class_1429 extends class_1296 {
    private UUID lovingPlayer;

    protected class_1429(class_1299<? extends class_1429> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Nothing here sets lovingPlayer, so this always gives null, unlike the game.
     */
    public class_3222 method_6478() {
        if (lovingPlayer == null || !(this.method_37908() instanceof class_3218 world)) return null;
        class_1657 player = world.method_18470(lovingPlayer);
        return player instanceof class_3222 serverPlayer ? serverPlayer : null;
    }
}
