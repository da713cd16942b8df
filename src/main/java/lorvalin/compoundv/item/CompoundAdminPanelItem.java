package lorvalin.compoundv.item;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/**
 * The operator's admin panel. Using it in the air opens the player panel on the server, which
 * checks the permission level itself; using it on a mob opens the mob panel (PlayerEntityMixin).
 */
public final class CompoundAdminPanelItem extends class_1792 {
    public CompoundAdminPanelItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (!world.method_8608() && user instanceof class_3222 player) {
            CompoundAdminPanelNetworking.open(player);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }
}
