/*
 * Defines the V-One bottle. Each dose, given to a player or a mob, first rolls a 10% fatal
 * reaction. Otherwise the dose evolves an existing power or grants one. For players, apply reads
 * the active power, asks PowerEvolutionRegistry for its evolution, and then either evolves it
 * through PowerManager or falls back to grantVOneIfNone; it ends by sending exactly one message
 * that names the outcome. For mobs, the dose goes through MobPowerManager, and the administrator's
 * safe-mode setting is copied only onto targets that had no power before.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerEvolutionRegistry;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.mob.MobPowerManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_174;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class VOneItem extends PowerBottleItem {

    public VOneItem(class_1792.class_1793 settings) {
        super(settings, "item.compoundv.v_one.description");
    }

    @Override
    protected void apply(class_1937 world, class_1309 user, class_1799 bottle, double effectiveness, boolean selfUse) {
        // Only class_3222 users are handled; for any other user the dose has no effect.
        if (!(user instanceof class_3222 player)) return;
        class_174.field_1198.method_8821(player, bottle);
        // Every dose first rolls a 10% chance of a fatal reaction.
        if (player.method_6051().method_43057() < 0.1f) {
            player.method_5643(ModDamageTypes.source(
                player.method_51469(), ModDamageTypes.V_ONE_FATAL), 10000.0f);
            // The dose stops here only if method_5805 no longer holds after the 10000 damage.
            // Otherwise it continues as normal.
            if (!player.method_5805()) return;
        }
        Power active = PowerManager.getActivePower(player);
        boolean alreadyPowered = active != null;
        Power evolved = PowerEvolutionRegistry.evolutionOf(active);
        boolean progressed = evolved != null
            && PowerManager.evolve(player, active, evolved, effectiveness);
        // If an evolution exists but evolve returns false, acquired is null and no fallback grant
        // is tried. grantVOneIfNone runs only when the active power has no evolution.
        Power acquired = progressed
            ? evolved
            : evolved == null ? PowerManager.grantVOneIfNone(player, effectiveness) : null;
        // Permanent empowerment requires all of these: the player used the dose on themselves, was
        // already powered, has a power with no evolution, and still received a non-null power from
        // grantVOneIfNone.
        if (selfUse && alreadyPowered && evolved == null && acquired != null) {
            EmpoweredManager.grantPermanent(player);
        }
        // Messages are chosen in this order: evolution first, then a first manifestation (which
        // also starts uncontrolled activation), then a restore for players who were already
        // powered, and otherwise no new power.
        if (progressed) {
            player.method_7353(class_2561.method_43469(
                "message.compoundv.power_evolved",
                class_2561.method_43471(active.getTranslationKey()),
                class_2561.method_43471(evolved.getTranslationKey())), true);
        } else if (acquired != null && !alreadyPowered) {
            UncontrolledActivationManager.startFromCompoundV(player, acquired);
            player.method_7353(class_2561.method_43469(
                "message.compoundv.power_manifested",
                class_2561.method_43471(acquired.getTranslationKey())), true);
        } else if (acquired != null) {
            player.method_7353(class_2561.method_43471("message.compoundv.v_restored"), true);
        } else {
            player.method_7353(class_2561.method_43471("message.compoundv.no_new_power"), true);
        }
    }

    @Override
    protected boolean administerToMob(class_1657 administrator,
                                      class_1308 target, class_1799 bottle) {
        // Mobs roll the same 10% fatal chance as players.
        if (target.method_6051().method_43057() < 0.1f) {
            target.method_5643(ModDamageTypes.source(
                (class_3218) target.method_37908(),
                ModDamageTypes.V_ONE_FATAL), 10000.0f);
            // A fatal roll returns true, the same as a successful grant, even though no power was
            // given.
            return true;
        }
        boolean alreadyPowered = MobPowerManager.getEffectivePower(target) != null;
        Power granted = MobPowerManager.grantVOneIfNone(target);
        // When no power is granted, the method returns false and changes nothing else.
        if (granted == null) return false;
        // Safe mode is set only on mobs that had no effective power before this dose, so a repeat
        // dose keeps their existing setting.
        if (!alreadyPowered) {
            SafeModeManager.set(target, SafeModeManager.isEnabled(administrator));
        }
        return true;
    }
}
