/*
 * Resolves an empowerment tier for living entities and applies it. class_1308 mobs get tier 2 when
 * MobPowerManager marks them. Players get a tier from an admin override, a permanent flag or a
 * remaining tick count stored in PlayerPowerData. Grant, overflow, clear and per-tick methods
 * change that data, call reconcile and usually push a HUD update through PowerHudNetworking. The
 * damage hooks read the tier: tier 2 scales outgoing damage, including hits by summons credited to
 * their owner, and reduces incoming damage except from sources tagged class_8103.field_42241.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveStateAccess;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_8103;

public final class EmpoweredManager {
    /**
     * Fixed UUIDs let reconcile find and remove the same modifiers on every call instead of
     * stacking new ones.
     */
    private static final UUID ARMOR_ID = UUID.fromString("58a9b356-2d50-4da4-aefc-e69f22000f81");
    private static final UUID TOUGHNESS_ID = UUID.fromString("a4c07467-1f23-4532-b503-f7dca8aa32f2");

    private EmpoweredManager() {
    }

    public static boolean isEmpowered(class_1309 entity) {
        return tier(entity) > 0;
    }

    /**
     * For players, a positive admin override wins, capped at 2; then the permanent flag gives 2;
     * then remaining ticks give 1. For example, an override of 5 returns 2, and no override with
     * 30 ticks left returns 1. A player with no active power is tier 0.
     */
    public static int tier(class_1309 entity) {
        if (entity instanceof class_1308 mob) {
            return MobPowerManager.isEmpowered(mob) ? 2 : 0;
        }
        if (entity instanceof class_3222 player) {
            if (player == null || PowerManager.getActivePower(player) == null) {
                return 0;
            }
            PlayerPowerData data = PowerManager.getData(player);
            int adminTier = PassiveStateAccess.tierOverride(player, PassiveRegistry.EMPOWERED);
            if (adminTier > 0) {
                return Math.min(2, adminTier);
            }
            if (data.isPermanentlyEmpowered()) {
                return 2;
            }
            return data.getEmpoweredTicks() > 0 ? 1 : 0;
        }
        return 0;
    }

    public static boolean hasTier(class_1309 entity, int requiredTier) {
        // Negative requirements are raised to 0, which every entity meets, including tier 0.
        return tier(entity) >= Math.max(0, requiredTier);
    }

    public static void grantPermanent(class_3222 player) {
        if (PowerManager.getActivePower(player) == null) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        // Captured before the flag is set, so CopyManager is notified only on the first permanent
        // grant.
        boolean transitioned = !data.isPermanentlyEmpowered();
        data.setPermanentlyEmpowered(true);
        // Timed ticks and any admin override are dropped, so the permanent flag alone decides the
        // tier.
        data.setEmpoweredTicks(0);
        data.clearPassiveTier(PassiveRegistry.EMPOWERED.id());
        reconcile(player);
        PowerHudNetworking.sendActivePower(player);
        if (transitioned) {
            CopyManager.onEmpoweredGrantAccepted(player);
        }
    }

    public static boolean setAdminTier(class_3222 player, int tier) {
        if (player == null || PowerManager.getActivePower(player) == null) {
            return false;
        }
        // Keeps the tier in 1..2: 0 or a negative value becomes 1, and 7 becomes 2.
        int clamped = Math.max(1, Math.min(2, tier));
        boolean changed = PowerManager.getData(player).setPassiveTier(PassiveRegistry.EMPOWERED.id(), clamped);
        reconcile(player);
        PowerHudNetworking.sendActivePower(player);
        return changed;
    }

    public static void applyOverflow(class_3222 player, EmpoweredRules.Dose dose) {
        if (dose.empoweredTicks() <= 0 || PowerManager.getActivePower(player) == null) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        // A dose only replaces a shorter timer and never adds to it. With 200 ticks left, a
        // 150-tick dose is ignored and a 300-tick dose sets the timer to 300.
        if (data.isPermanentlyEmpowered() || dose.empoweredTicks() <= data.getEmpoweredTicks()) {
            return;
        }
        data.setEmpoweredTicks(dose.empoweredTicks());
        reconcile(player);
        PowerHudNetworking.sendActivePower(player);
        CopyManager.onEmpoweredGrantAccepted(player);
    }

    public static void clear(class_3222 player) {
        // Read before clearing, so the HUD is updated only when the tier actually dropped.
        boolean wasEmpowered = isEmpowered(player);
        PowerManager.getData(player).clearEmpowered();
        reconcile(player);
        if (wasEmpowered) {
            PowerHudNetworking.sendActivePower(player);
        }
    }

    public static void tick(class_3222 player) {
        PlayerPowerData data = PowerManager.getData(player);
        // With no powers held, all empowerment state is wiped so it cannot linger.
        if (data.getPowers().isEmpty()) {
            if (data.isPermanentlyEmpowered()
                    || data.getEmpoweredTicks() > 0
                    || data.getPassiveTier(PassiveRegistry.EMPOWERED.id()) > 0) {
                data.clearEmpowered();
            }
            reconcile(player);
            return;
        }
        // Permanent empowerment pauses the countdown. The HUD is refreshed only on the tick the
        // timer reaches 0, when the tier falls from 1 to 0.
        if (!data.isPermanentlyEmpowered() && data.getEmpoweredTicks() > 0) {
            data.setEmpoweredTicks(data.getEmpoweredTicks() - 1);
            if (data.getEmpoweredTicks() == 0) {
                PowerHudNetworking.sendActivePower(player);
            }
        }
        reconcile(player);
    }

    // Both values are zero, so this only strips any previously applied modifiers.
    public static void reconcile(class_3222 player) {
        applyModifier(player.method_5996(class_5134.field_23724), ARMOR_ID, "Compound V empowered armor", 0.0D);
        applyModifier(player.method_5996(class_5134.field_23725), TOUGHNESS_ID, "Compound V empowered toughness", 0.0D);
    }

    public static float modifyIncomingDamage(class_1309 entity, class_1282 source, float amount) {
        // Non-finite or non-positive amounts pass through unchanged.
        if (entity == null || source == null || !hasTier(entity, 2) || source.method_48789(class_8103.field_42241)
                || !Float.isFinite(amount) || amount <= 0.0F) {
            return amount;
        }
        // The reduction acts as a fraction: 0.25 turns 8 damage into 6, and values above 1 clamp
        // the result to 0.
        double reduction = VSystemConfig.current().empoweredDamageReduction;
        return (float) Math.max(0.0D, amount * (1.0D - reduction));
    }

    private static void applyModifier(class_1324 attribute, UUID id, String name, double value) {
        if (attribute == null) {
            return;
        }
        class_1322 current = attribute.method_6199(id);
        // Skips the update when the modifier already holds the target value within 1e-6, which
        // avoids a remove-and-add every tick.
        if (current != null && Math.abs(current.method_6186() - value) < 1.0E-6D) {
            return;
        }
        if (current != null) {
            attribute.method_6200(id);
        }
        // A zero or negative value leaves the attribute with no modifier.
        if (value > 0.0D) {
            attribute.method_26835(new class_1322(id, name, value, class_1322.class_1323.field_6328));
        }
    }

    public static float modifyOutgoingDamage(class_1282 source, class_1297 target, float amount) {
        class_1297 attacker = source.method_5529();
        // An empowered direct attacker is credited first; otherwise the attacker is treated as a
        // possible summon and its owner is looked up. Hits on the owner or on the attacker itself
        // get no boost.
        class_1309 owner = attacker instanceof class_1309 direct && isEmpowered(direct) ? direct : summonOwner(attacker);
        if (owner == null || target == owner || target == attacker || !hasTier(owner, 2) || !Float.isFinite(amount) || amount <= 0.0F) {
            return amount;
        }
        // Capped at Float.MAX_VALUE so a large multiplier cannot push the float cast to infinity.
        return (float) Math.min(Float.MAX_VALUE, amount * VSystemConfig.current().empoweredDamageMultiplier);
    }

    private static class_3222 summonOwner(class_1297 attacker) {
        // Owners can only be resolved through a class_3218 world's server player list, so other
        // worlds and non-summons yield null.
        if (attacker == null || !(attacker.method_37908() instanceof class_3218 world)) {
            return null;
        }
        NecromancerManager.SummonData summon = NecromancerManager.getSummonData(attacker);
        return summon == null ? null : world.method_8503().method_3760().method_14602(summon.ownerUuid());
    }
}
