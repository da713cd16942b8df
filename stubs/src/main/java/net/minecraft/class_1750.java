// Stand-in for the game's ItemPlacementContext (Minecraft 1.20.1, intermediary name class_1750).
package net.minecraft;

/** Where a block goes: the clicked block if it can be replaced, else the one against the clicked side. */
public class class_1750 extends class_1838 {
    private final class_2338 placementPos;

    public class_1750(class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) { this(player.method_37908(), player, hand, stack, hit); }
    public class_1750(class_1838 context) { this(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.method_30344()); }
    protected class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        super(world, player, hand, stack, hit);
        class_2338 clicked = hit.method_17777();
        this.placementPos = world.method_8320(clicked).method_45474() ? clicked : clicked.method_10093(hit.method_17780());
    }

    @Override public class_2338 method_8037() { return placementPos; }
}
