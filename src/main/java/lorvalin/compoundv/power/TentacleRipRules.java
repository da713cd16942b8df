/*
 * Turns a target's effective super-durability tier into the charge time, in ticks, that the rip
 * needs.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveStatEffects;

import net.minecraft.class_1309;

public final class TentacleRipRules {
    private TentacleRipRules() {
    }

    public static int requiredChargeTicks(class_1309 target) {
        int durabilityTier = PassiveStatEffects.effectiveTier(target, PassiveRegistry.SUPER_DURABILITY);
        // Tier 0 needs no charge and tiers 1 to 4 rise from 20 to 100 ticks; any other tier, such
        // as 5, yields -1.
        return switch (durabilityTier) {
            case 0 -> 0;
            case 1 -> 20;
            case 2 -> 50;
            case 3 -> 70;
            case 4 -> 100;
            default -> -1;
        };
    }
}
