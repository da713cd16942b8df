/*
 * Handles the Compound V24 bottle. On a player, it fires the consume-item criterion, asks
 * PowerManager.grantCompoundV24IfNone for a power and adds half of the configured v24Toxicity to
 * both the temporary and the regular toxicity meter. It then reports a refreshed, restored, newly
 * manifested or absent power. On a mob, a grant through MobPowerManager is required before any
 * toxicity is added.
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

public final class CompoundV24Item extends PowerBottleItem {

    public CompoundV24Item(class_1792.class_1793 settings) {
        super(settings, "item.compoundv.compound_v24.description");
    }

    @Override
    protected void apply(class_1937 world, class_1309 livingEntity, class_1799 stack, double batchEffectiveness,
                         boolean applyBatchModifier) {
        if (livingEntity instanceof class_3222 player) {
            class_174.field_1198.method_8821(player, stack);
            // Captured before the grant, since the messages below depend on the state before the
            // call.
            Power activeBeforeGrant = PowerManager.getActivePower(player);

            // An already running temporary power is refreshed instead of replaced.
            boolean hadTemporaryPower = activeBeforeGrant != null
                    && PowerManager.getData(player).hasTemporaryPowerTimer();
            Power grantedPower = PowerManager.grantCompoundV24IfNone(
                    player, batchEffectiveness, applyBatchModifier);
            // Toxicity is added whether or not a power was granted. A v24Toxicity of 30.0 gives
            // 15.0 to each meter.
            double temporaryToxicity = VSystemConfig.current().v24Toxicity / 2.0D;
            VSystemManager.addTemporaryToxicity(player, temporaryToxicity);
            VSystemManager.addToxicity(player, temporaryToxicity);

            // Toxicity may kill the player, and a dead player gets no message or activation.
            if (!player.method_5805()) {
                return;
            }

            // A refreshed temporary power is checked first and a restored active power second.
            // Only a power that appears where none was active starts uncontrolled activation.
            if (grantedPower != null) {
                if (hadTemporaryPower) {
                    player.method_7353(class_2561.method_43471("message.compoundv.temporary_power_refreshed"), true);
                } else if (activeBeforeGrant != null) {
                    player.method_7353(class_2561.method_43471("message.compoundv.v_restored"), true);
                } else {
                    UncontrolledActivationManager.startFromCompoundV(player, grantedPower);
                    player.method_7353(class_2561.method_43469(
                            "message.compoundv.temporary_power_manifested",
                            class_2561.method_43471(grantedPower.getTranslationKey())), true);
                }
            } else {
                player.method_7353(class_2561.method_43471("message.compoundv.no_new_power"), true);
            }
        }
    }

    @Override
    protected boolean administerToMob(class_1657 administrator, class_1308 mob, class_1799 stack) {
        // Checked before the grant, so the administrator's safe-mode setting is copied only to a
        // mob that had no effective power.
        boolean hadPowerBeforeGrant = MobPowerManager.getEffectivePower(mob) != null;
        Power granted = MobPowerManager.grantCompoundV24IfNone(mob);
        // Without a grant, no toxicity is added and false is returned.
        if (granted == null) {
            return false;
        }

        // Half of the configured dose goes to each toxicity meter.
        double temporaryToxicity = VSystemConfig.current().v24Toxicity / 2.0D;
        MobVSystemManager.addTemporaryToxicity(mob, temporaryToxicity);
        MobVSystemManager.addToxicity(mob, temporaryToxicity);
        if (!hadPowerBeforeGrant) {
            SafeModeManager.set(mob, SafeModeManager.isEnabled(administrator));
        }
        return true;
    }
}
