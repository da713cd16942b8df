/*
 * Handles a ruined V sample drunk by a player or given to a mob, building on PowerBottleItem. A
 * player first triggers the criterion for the stack, then has an even chance of taking fatal
 * damage. A survivor may receive a Compound V power if none is held, along with toxicity, and gets
 * a message that depends on the result. A mob without a power gets one, with the same toxicity and
 * the administrator's safe-mode setting.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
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

public final class RuinedVSampleItem extends PowerBottleItem {
    public RuinedVSampleItem(class_1792.class_1793 settings) {
        super(settings, "item.compoundv.ruined_v_sample.description");
    }

    @Override
    protected void apply(class_1937 world, class_1309 user, class_1799 stack, double effectiveness, boolean selfUse) {
        // Only server players are affected; any other user gets nothing.
        if (!(user instanceof class_3222 serverPlayer)) {
            return;
        }

        class_174.field_1198.method_8821(serverPlayer, stack);

        // A float below 0.5 is a one-in-two chance. The 10,000 damage is checked afterwards,
        // because a player who is still alive goes on to the grant.
        if (serverPlayer.method_6051().method_43057() < 0.5F) {
            serverPlayer.method_5643(ModDamageTypes.source(serverPlayer.method_51469(), ModDamageTypes.RUINED_V_SAMPLE_FATAL), 10_000.0F);
            if (!serverPlayer.method_5805()) {
                return;
            }
        }

        // hadPower is read before the grant call, so that a restored V can be told apart from a
        // new power.
        boolean hadPower = PowerManager.getActivePower(serverPlayer) != null;
        Power grantedPower = PowerManager.grantCompoundVIfNone(serverPlayer, effectiveness, false);
        if (grantedPower != null) {
            // Toxicity can kill, so a player who dies from it gets no message.
            VSystemManager.addToxicity(serverPlayer, VSystemConfig.current().ruinedVToxicity);
            if (!serverPlayer.method_5805()) {
                return;
            }
        }

        if (grantedPower != null && !hadPower) {
            UncontrolledActivationManager.startFromCompoundV(serverPlayer, grantedPower);
            serverPlayer.method_7353(class_2561.method_43469(
                    "message.compoundv.power_manifested",
                    class_2561.method_43471(grantedPower.getTranslationKey())
            ), true);
        } else if (grantedPower != null) {
            serverPlayer.method_7353(class_2561.method_43471("message.compoundv.v_restored"), true);
        } else {
            serverPlayer.method_7353(class_2561.method_43471("message.compoundv.no_new_power"), true);
        }
    }

    @Override
    protected boolean administerToMob(class_1657 administrator, class_1308 mob, class_1799 stack) {
        // A null grant means no power was given; the method then returns false and adds no
        // toxicity.
        boolean hadPower = MobPowerManager.getEffectivePower(mob) != null;
        Power granted = MobPowerManager.grantCompoundVIfNone(mob);
        if (granted == null) {
            return false;
        }
        MobVSystemManager.addToxicity(mob, VSystemConfig.current().ruinedVToxicity);
        if (!hadPower) {
            SafeModeManager.set(mob, SafeModeManager.isEnabled(administrator));
        }
        return true;
    }
}
