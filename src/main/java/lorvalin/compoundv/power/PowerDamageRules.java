/*
 * Adjusts mob damage under the V-system. Ability damage from a mob that has an ability penalty is
 * scaled by the configured multiplier. Fatal toxicity is applied to a mob through a dedicated
 * V_TOXICITY_FATAL damage source.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_3218;

/**
 * Damage adjustments for mobs affected by the V-system.
 */
public final class PowerDamageRules
{
    private PowerDamageRules()
    {
    }

    public static float modifyMobAbilityDamage(class_1297 attacker, class_1282 source, float amount)
    {
        if (attacker instanceof class_1308 mob
                && MobVSystemManager.hasAbilityPenalty(mob)
                && ModDamageTypes.isToxicityScaledAbility(source))
        {
            // The config is read on each call, so a changed multiplier takes effect at once. For
            // example, 10 damage with a multiplier of 0.5 gives 5, and a negative multiplier
            // clamps the result to 0.
            return (float) Math.max(0.0, amount
                    * VSystemConfig.current().abilityDamageMultiplier);
        }

        return amount;
    }

    public static void applyMobFatalToxicity(class_1308 mob, class_3218 world, float amount)
    {
        if (mob != null && world != null && amount > 0.0F)
        {
            mob.method_5643(ModDamageTypes.source(world, ModDamageTypes.V_TOXICITY_FATAL), amount);
        }
    }
}
