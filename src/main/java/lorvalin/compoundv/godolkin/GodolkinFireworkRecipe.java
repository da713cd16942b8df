/*
 * Special crafting recipe that combines one plain firework rocket with one Godolkin virus potion.
 * The result is an infused rocket whose mode comes from the potion type. matches and craft share
 * findInputs. Each potion slot leaves a field_8469 stack behind, and every other slot is left
 * empty. The method_8111, method_8115 and method_8116 overrides only forward to the named methods.
 */
package lorvalin.compoundv.godolkin;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1852;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7710;
import net.minecraft.class_8566;

public final class GodolkinFireworkRecipe extends class_1852 {
    public GodolkinFireworkRecipe(class_2960 id, class_7710 category) {
        super(id, category);
    }

    public boolean matches(class_8566 inventory, class_1937 world) {
        return findInputs(inventory).isPresent();
    }

    public class_1799 craft(class_8566 inventory, class_5455 registryManager) {
        return findInputs(inventory)
                .map(inputs -> GodolkinPayload.infuse(inputs.rocket(), inputs.mode()))
                .orElse(class_1799.field_8037);
    }

    public class_2371<class_1799> getRemainder(class_8566 inventory) {
        class_2371<class_1799> remainder = class_2371.method_10213(inventory.method_5439(), class_1799.field_8037);
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            // Every slot holding a matching potion gets the remainder stack, not only the first.
            if (GodolkinPayload.modeForPotion(inventory.method_5438(slot)).isPresent()) {
                remainder.set(slot, new class_1799(class_1802.field_8469));
            }
        }
        return remainder;
    }

    @Override
    public boolean method_8113(int width, int height) {
        // A 1×1 grid is rejected, while 2×1 and larger grids fit the two inputs.
        return width * height >= 2;
    }

    @Override
    public class_1865<?> method_8119() {
        return ModGodolkinRecipes.GODOLKIN_FIREWORK;
    }

    /**
     * The first non-infused rocket is taken. Any other non-empty stack must be a Godolkin potion,
     * and only one is allowed. A second rocket or an infused rocket falls through to the potion
     * check and fails. So two rockets plus one potion give no match, as do two potions.
     */
    private static Optional<Inputs> findInputs(class_8566 inventory) {
        class_1799 rocket = class_1799.field_8037;
        GodolkinPayload.Mode mode = null;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960()) {
                continue;
            }
            if (stack.method_31574(class_1802.field_8639)
                    && !GodolkinPayload.isInfused(stack)
                    && rocket.method_7960()) {
                rocket = stack;
                continue;
            }
            Optional<GodolkinPayload.Mode> potionMode = GodolkinPayload.modeForPotion(stack);
            if (potionMode.isEmpty() || mode != null) {
                return Optional.empty();
            }
            mode = potionMode.get();
        }
        return rocket.method_7960() || mode == null ? Optional.empty() : Optional.of(new Inputs(rocket, mode));
    }

    @Override
    public class_2371<class_1799> method_8111(class_8566 inventory) {
        return getRemainder(inventory);
    }

    @Override
    public class_1799 method_8116(class_8566 inventory, class_5455 registryManager) {
        return craft(inventory, registryManager);
    }

    @Override
    public boolean method_8115(class_8566 inventory, class_1937 world) {
        return matches(inventory, world);
    }

    private record Inputs(class_1799 rocket, GodolkinPayload.Mode mode) {
    }
}
