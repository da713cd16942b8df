// Stand-in for the game's BlockItem (Minecraft 1.20.1, intermediary name class_1747).
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        field_8003.put(block, this);
    }

    public class_2248 method_7711() { return block; }

    @Override public class_1269 method_7884(class_1838 context) { return method_7712(new class_1750(context)); }

    /** Places the block where the context points, if that spot can be replaced (the world hears it), and uses up one item. */
    public class_1269 method_7712(class_1750 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).method_45474()) return class_1269.field_5814;
        class_2680 state = block.method_9605(context);
        if (state == null || !world.method_8652(pos, state, 11)) return class_1269.field_5814;
        class_1657 player = context.method_8036();
        world.method_32888(class_5712.BLOCK_PLACE, class_243.method_24953(pos), new class_5712.class_7397(player, state));
        if (player == null || !player.method_31549().field_7477) context.method_8041().method_7934(1);
        return class_1269.method_29236(world.field_9236);
    }
}
