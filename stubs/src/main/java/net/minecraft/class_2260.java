// Stand-in for the game's BrewingStandBlock (Minecraft 1.20.1, intermediary name class_2260).
package net.minecraft;

/** The brewing stand: its block entity brews on the server's ticks, and using it opens its screen. */
public class class_2260 extends class_2237 {
    /** The game's shape: a 2/16-high base and the 14/16-high rod at its middle. */
    private static final class_265 SHAPE = class_259.method_17786(class_2248.method_9541(1.0, 0.0, 1.0, 15.0, 2.0, 15.0),
            class_2248.method_9541(7.0, 0.0, 7.0, 9.0, 14.0, 9.0));

    public class_2260(class_4970.class_2251 settings) { super(settings); }

    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new class_2589(pos, state); }
    @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return SHAPE; }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        return world.field_9236 || type != class_2591.BREWING_STAND ? null
                : (tickWorld, tickPos, tickState, blockEntity) -> class_2589.method_31665(tickWorld, tickPos, tickState, (class_2589) blockEntity);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (!world.field_9236 && world.method_8321(pos) instanceof class_2589 stand) player.method_17355(stand);
        return class_1269.method_29236(world.field_9236);
    }
}
