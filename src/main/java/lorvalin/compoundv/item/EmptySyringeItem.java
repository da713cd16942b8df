package lorvalin.compoundv.item;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/**
 * An empty syringe. Using it starts drawing the user's V into a power syringe; it is not an
 * InjectableItem, so it can never start an injection.
 */
public final class EmptySyringeItem extends class_1792 {
    public EmptySyringeItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Only the server starts the extraction. A refused start returns the failure result;
        // otherwise the world side decides the result.
        if (!world.method_8608() && user instanceof class_3222 player
                && !SyringeInjectionManager.beginExtraction(player, hand)) {
            return class_1271.method_22431(stack);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }
}
