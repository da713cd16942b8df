// Stand-in for the game's ItemUsageContext (Minecraft 1.20.1, intermediary name class_1838).
package net.minecraft;

/**
 * Only these accessors and the facing are offered; the game's context also gives the side that was
 * hit and whether the player is sneaking.
 */
public class class_1838 {
    private final class_1657 player;
    private final class_1268 hand;
    private final class_3965 hit;
    private final class_1937 world;
    private final class_1799 stack;

    public class_1838(class_1657 player, class_1268 hand, class_3965 hit) {
        this(player.method_37908(), player, hand, player.method_5998(hand), hit);
    }
    protected class_1838(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        this.world = world; this.player = player; this.hand = hand; this.stack = stack; this.hit = hit;
    }

    public class_1937 method_8045() { return world; }
    public class_1657 method_8036() { return player; }
    public class_1268 method_20287() { return hand; }
    public class_1799 method_8041() { return stack; }
    public class_243 method_17698() { return hit.method_17784(); }
    public class_3965 method_30344() { return hit; }
    public class_2338 method_8037() { return hit.method_17777(); }
    public class_2350 method_8042() {
        if (player == null) return class_2350.field_11043;
        int quarter = class_3532.method_15357(player.method_36454() / 90.0 + 0.5) & 3;
        return new class_2350[] {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034}[quarter];
    }
}
