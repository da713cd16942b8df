/*
 * A drinkable item that takes 32 ticks to consume. A player with the super speed power consumes it
 * as food through method_18866. Any other player loses one item unless in creative, and takes
 * 10,000 damage on the server.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_5328;

public final class ShakeShackItem extends class_1792 {
    private static final float FATAL_DAMAGE = 10_000F;

    public ShakeShackItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Starts the standard held-item consumption, so method_7861 runs when the use time ends.
        return class_5328.method_29282(world, user, hand);
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        if (user instanceof class_1657 player) {
            if (PowerManager.has(player, ModPowers.SUPER_SPEED)) {
                return player.method_18866(world, stack);
            }

            // Creative players keep the stack.
            if (!player.method_31549().field_7477) {
                stack.method_7934(1);
            }

            if (!world.field_9236) {
                player.method_5643(player.method_48923().method_48808(player.method_19538()), FATAL_DAMAGE);
            }
            // The empty stack is returned once the last item is used up.
            return stack.method_7960() ? class_1799.field_8037 : stack;
        }
        // Users that are not players get the stack back unchanged.
        return stack;
    }

    @Override
    public int method_7881(class_1799 stack) {
        return 32;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8946;
    }
}
