// Stand-in for the game's GlassBottleItem (Minecraft 1.20.1, yarn name net.minecraft.item.GlassBottleItem; its intermediary name is not in mc-names.tsv): a bottle used at a water source fills with water.
package net.minecraft;

public class GlassBottleItem extends class_1792 {
    public GlassBottleItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /** Aimed at a water source within five blocks, the bottle becomes a water bottle; else it passes. */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        class_243 eyes = user.method_33571();
        class_3965 hit = world.method_17742(new class_3959(eyes, eyes.method_1019(user.method_5720().method_1021(5.0)),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1347, user));
        if (hit.method_17783() != class_239.class_240.field_1332 || !world.method_8316(hit.method_17777()).method_15767(class_3486.field_15517)) {
            return class_1271.method_22430(stack);
        }
        return class_1271.method_29237(fill(stack, user, class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8991)), world.field_9236);
    }

    /** One bottle of the stack is swapped for the filled one (in creative the stack stays and a filled one is added). */
    private static class_1799 fill(class_1799 stack, class_1657 player, class_1799 filled) {
        if (player.method_31549().field_7477) {
            player.method_31548().method_7394(filled);
            return stack;
        }
        stack.method_7934(1);
        if (stack.method_7960()) return filled;
        player.method_31548().method_7398(filled);
        return stack;
    }
}
