/*
 * Stores a power, a V amount and a temporary flag in an item stack's NBT, and injects them into a
 * player or a class_1308 target. create writes the three keys, and read turns them back into
 * Contents or returns null for anything unusable. The name, the tooltip, the use handlers and the
 * injection all check the stack through read. Using the syringe only starts an injection through
 * SyringeInjectionManager on the server, and the effect happens later when compoundv$inject is
 * called with the stack. A target with no power gets the syringe's power, a target that already
 * has one gets the V as an extra dose, and toxicity scales with the amount in both cases.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class PowerSyringeItem extends class_1792 implements InjectableItem {
    private static final String POWER_KEY = "Power";
    private static final String V_AMOUNT_KEY = "VAmount";
    private static final String TEMPORARY_KEY = "Temporary";

    /**
     * Decoded syringe payload; when it comes from read, the amount is already clamped to the 0 to
     * 100 range.
     */
    public record Contents(Power power, double amount, boolean temporary) {
    }

    public PowerSyringeItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Returns the empty stack for a null or hidden power, so such a power is never written into a
     * syringe. The amount is clamped before it is stored, so 250 is saved as 100.
     */
    public static class_1799 create(Power power, double amount, boolean temporary) {
        if (power == null || power.isHiddenFromAcquisition()) {
            return class_1799.field_8037;
        }
        class_1799 stack = new class_1799(ModItems.POWER_SYRINGE);
        class_2487 nbt = stack.method_7948();
        nbt.method_10582(POWER_KEY, power.getId().toString());
        nbt.method_10549(V_AMOUNT_KEY, clampAmount(amount));
        nbt.method_10556(TEMPORARY_KEY, temporary);
        return stack;
    }

    /**
     * Returns null when the stack is another item, has no NBT, names an unparsable or unregistered
     * power id, names a hidden power, or holds an amount that clamps to zero. A missing VAmount
     * reads as 0, so the stack is rejected, and a missing Temporary reads as false.
     */
    public static Contents read(class_1799 stack) {
        if (!stack.method_31574(ModItems.POWER_SYRINGE) || !stack.method_7985()) {
            return null;
        }
        class_2487 nbt = stack.method_7969();
        class_2960 powerId = class_2960.method_12829(nbt.method_10558(POWER_KEY));
        Power power = powerId == null ? null : PowerRegistry.get(powerId);
        double amount = clampAmount(nbt.method_10574(V_AMOUNT_KEY));
        if (power == null || power.isHiddenFromAcquisition() || amount <= 0.0D) {
            return null;
        }
        return new Contents(power, amount, nbt.method_10577(TEMPORARY_KEY));
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        Contents contents = read(stack);
        return contents == null
                ? class_2561.method_43471("item.compoundv.power_syringe")
                : class_2561.method_43469("item.compoundv.power_syringe.named", class_2561.method_43471(contents.power().getTranslationKey()));
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // An invalid syringe fails at once. On the server, a refusal from beginSelf also fails the
        // use; otherwise the result is success, with the second argument true only on the client.
        if (read(stack) == null) {
            return class_1271.method_22431(stack);
        }
        if (!world.method_8608() && user instanceof class_3222 player && !SyringeInjectionManager.beginSelf(player, hand)) {
            return class_1271.method_22431(stack);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        // Without sneaking the handler passes and the injection is not started.
        if (!user.method_5715()) {
            return class_1269.field_5811;
        }
        Contents contents = read(stack);
        // Only players and class_1308 targets can be injected; a refused target ends the use there.
        if (contents == null || (!(target instanceof class_1657) && !(target instanceof class_1308))) {
            return class_1269.field_21466;
        }
        // The client reports success without starting anything. The server returns success when
        // beginOther accepts and the other result when it refuses or the user is not a server
        // player.
        if (user.method_37908().method_8608()) {
            return class_1269.field_5812;
        }
        return user instanceof class_3222 player && SyringeInjectionManager.beginOther(player, target, hand)
                ? class_1269.field_5812
                : class_1269.field_5814;
    }

    @Override
    public boolean compoundv$inject(class_3222 user, class_1309 target, class_1799 stack) {
        // Self-injection is detected by object identity, and that flag is passed on as selfUse to
        // the dose handling. Targets that are neither server players nor class_1308 return false.
        Contents contents = read(stack);
        if (contents == null) {
            return false;
        }
        if (target instanceof class_3222 player) {
            return injectPlayer(player, contents, player == user);
        }
        if (target instanceof class_1308 mob) {
            return injectMob(user, mob, contents);
        }
        return false;
    }

    /**
     * The power is granted only when the player has none, and a failed grant returns false before
     * any V or toxicity is applied. Toxicity can kill, so the activation and the message only
     * follow while the player is alive, but the injection still returns true.
     */
    private static boolean injectPlayer(class_3222 player, Contents contents, boolean selfUse) {
        Power existing = PowerManager.getActivePower(player);
        boolean newlyGranted = existing == null;
        if (newlyGranted && !PowerManager.grant(player, contents.power())) {
            return false;
        }
        applyPlayerV(player, contents, newlyGranted, selfUse);
        applyPlayerToxicity(player, contents);
        if (!player.method_5805()) {
            return true;
        }

        if (newlyGranted) {
            UncontrolledActivationManager.startFromCompoundV(player, contents.power());
            player.method_7353(class_2561.method_43469(
                    contents.temporary() ? "message.compoundv.temporary_power_manifested" : "message.compoundv.power_manifested",
                    class_2561.method_43471(contents.power().getTranslationKey())
            ), true);
        } else {
            player.method_7353(class_2561.method_43471("message.compoundv.v_restored"), true);
        }
        return true;
    }

    /**
     * A first grant sets the V outright. A temporary first grant zeroes the stored V amount before
     * it sets the temporary V.
     */
    private static void applyPlayerV(class_3222 player, Contents contents, boolean newlyGranted, boolean selfUse) {
        if (!newlyGranted) {
            // Player already has a power: apply the contents as an extra dose.
            if (contents.temporary()) {
                VSystemManager.applyTemporaryDose(player, contents.amount(), selfUse);
            } else {
                VSystemManager.applyPermanentDose(player, contents.amount(), selfUse);
            }
            return;
        }

        if (contents.temporary()) {
            PowerManager.getData(player).setVAmount(0.0D);
            VSystemManager.setTemporaryV(player, contents.amount());
        } else {
            VSystemManager.setPermanentV(player, contents.amount());
        }
    }

    private static void applyPlayerToxicity(class_3222 player, Contents contents) {
        // The scale is the amount divided by 100, so a dose of 50 gives half the configured
        // toxicity. A temporary dose splits v24Toxicity in two halves: with v24Toxicity 40 and
        // amount 50, each call adds 10.
        double scale = contents.amount() / 100.0D;
        if (contents.temporary()) {
            double half = VSystemConfig.current().v24Toxicity * scale / 2.0D;
            VSystemManager.addTemporaryToxicity(player, half);
            VSystemManager.addToxicity(player, half);
            return;
        }
        VSystemManager.addToxicity(player, VSystemConfig.current().compoundVToxicity * scale);
    }

    /**
     * Follows the player path for class_1308 targets. A temporary dose on a mob that already has a
     * power but no temporary timer is added as permanent V. In other cases the V is set to the
     * dose for a new grant, or to the current V plus the dose capped at 100, so 80 plus 30 gives
     * 100.
     */
    private static boolean injectMob(class_3222 administrator, class_1308 mob, Contents contents) {
        Power existing = MobPowerManager.getEffectivePower(mob);
        boolean newlyGranted = existing == null;
        if (newlyGranted && !MobPowerManager.grant(mob, contents.power())) {
            return false;
        }

        MobPowerData data = MobPowerManager.getData(mob);
        double current = MobVSystemManager.getVAmount(data);
        if (contents.temporary()) {
            if (!newlyGranted && !data.hasTemporaryPowerTimer()) {
                MobVSystemManager.addPermanentV(mob, contents.amount());
            } else {
                MobVSystemManager.setTemporaryV(mob, newlyGranted ? contents.amount() : Math.min(100.0D, current + contents.amount()));
            }
        } else {
            MobVSystemManager.setPermanentV(mob, newlyGranted ? contents.amount() : Math.min(100.0D, current + contents.amount()));
        }

        double scale = contents.amount() / 100.0D;
        if (contents.temporary()) {
            double half = VSystemConfig.current().v24Toxicity * scale / 2.0D;
            MobVSystemManager.addTemporaryToxicity(mob, half);
            MobVSystemManager.addToxicity(mob, half);
        } else {
            MobVSystemManager.addToxicity(mob, VSystemConfig.current().compoundVToxicity * scale);
        }
        // A mob that was just given a power copies the administrator's safe-mode setting.
        if (newlyGranted) {
            SafeModeManager.set(mob, SafeModeManager.isEnabled(administrator));
        }
        return true;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        Contents contents = read(stack);
        // The description line is always added; the stats are added only for a valid syringe.
        TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.power_syringe.description");
        if (contents == null) {
            return;
        }
        VItemTooltip.addPowerSyringeStats(tooltip, contents);
    }

    private static double clampAmount(double amount) {
        // NaN and the infinities become 0, and finite values are clamped to the 0 to 100 range.
        return Double.isFinite(amount) ? Math.max(0.0D, Math.min(100.0D, amount)) : 0.0D;
    }
}
