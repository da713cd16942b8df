/*
 * Handles the standard Compound V bottle. On a player, it fires the consume-item criterion and
 * tries PowerManager.grantCompoundVIfNone. Only when a power is granted does it add the configured
 * compoundVToxicity before reporting a manifested, restored or absent power. Mobs follow the same
 * pattern through MobPowerManager and MobVSystemManager.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_174;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class CompoundVItem extends PowerBottleItem {

    public CompoundVItem(class_1792.class_1793 settings) {
        super(settings, "item.compoundv.compound_v.description");
    }

    @Override
    protected void apply(class_1937 world, class_1309 livingEntity, class_1799 stack, double batchEffectiveness,
                         boolean applyBatchModifier) {
        if (livingEntity instanceof class_3222 player) {
            class_174.field_1198.method_8821(player, stack);
            // Read before the grant, because the choice of message depends on whether a power was
            // already active.
            Power activeBeforeGrant = PowerManager.getActivePower(player);
            Power grantedPower = PowerManager.grantCompoundVIfNone(
                    player, batchEffectiveness, applyBatchModifier);

            if (grantedPower != null) {
                // Toxicity applies only after a successful grant and may kill the player, which
                // ends the method before any message or activation.
                VSystemManager.addToxicity(player, VSystemConfig.current().compoundVToxicity);

                if (!player.method_5805()) {
                    return;
                }
            }

            // Only a grant with no power active beforehand starts uncontrolled activation. A grant
            // while a power was active is reported as restored.
            if (grantedPower != null && activeBeforeGrant == null) {
                UncontrolledActivationManager.startFromCompoundV(player, grantedPower);
                player.method_7353(class_2561.method_43469("message.compoundv.power_manifested",
                        class_2561.method_43471(grantedPower.getTranslationKey())), true);
            } else if (grantedPower != null) {
                player.method_7353(class_2561.method_43471("message.compoundv.v_restored"), true);
            } else {
                player.method_7353(class_2561.method_43471("message.compoundv.no_new_power"), true);
            }
        }
    }

    @Override
    protected boolean administerToMob(class_1657 administrator, class_1308 mob, class_1799 stack) {
        // Checked before the grant, so safe mode is copied from the administrator only to a mob
        // that had no effective power.
        boolean hadPowerBeforeGrant = MobPowerManager.getEffectivePower(mob) != null;
        Power granted = MobPowerManager.grantCompoundVIfNone(mob);
        if (granted == null) {
            return false;
        }
        MobVSystemManager.addToxicity(mob, VSystemConfig.current().compoundVToxicity);
        if (!hadPowerBeforeGrant) {
            SafeModeManager.set(mob, SafeModeManager.isEnabled(administrator));
        }
        return true;
    }
}
