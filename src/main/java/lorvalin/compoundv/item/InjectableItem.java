/*
 * A package-private hook through which a server player injects a held stack into a living target,
 * returning whether the injection took effect.
 */
package lorvalin.compoundv.item;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

interface InjectableItem {
    boolean compoundv$inject(class_3222 player, class_1309 target, class_1799 stack);
}
