/*
 * Records which abilities and passives need an Empowered tier of 1 or 2, and answers whether a
 * player or another living entity has unlocked them. Each ability requirement also registers an
 * ABILITY-scope blocker with LOCKED_REASON in AbilityAvailabilityManager, so locked abilities
 * appear in availability checks and client snapshots; passive requirements are only stored
 * locally. Players are checked through EmpoweredManager.hasTier and class_1308 mobs through
 * MobPowerManager. Any other entity facing a requirement counts as locked.
 */
package lorvalin.compoundv.power.ability;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class AbilityRequirementRegistry {
    public static final class_2960 LOCKED_REASON = TheBoysMod.id("locked");

    public static final AbilityKey KIMIKO_RADIATION = AbilityKey.of(ModPowers.KIMIKO.getId(), "radiation");
    public static final AbilityKey KIMIKO_CHEST_BLAST = AbilityKey.of(ModPowers.KIMIKO.getId(), "chest_blast");
    public static final AbilityKey A_TRAIN_SANDEVISTAN = AbilityKey.of(ModPowers.SUPER_SPEED.getId(), "sandevistan");
    public static final AbilityKey HUGHIE_GRAB = AbilityKey.of(ModPowers.HUGHIE.getId(), "grab");

    /**
     * A key that is absent means no requirement and reads as tier 0.
     */
    private static final Map<AbilityKey, Integer> EMPOWERED_TIERS = new LinkedHashMap<>();
    private static final Map<PassiveKey, Integer> PASSIVE_EMPOWERED_TIERS = new LinkedHashMap<>();
    /**
     * Guards registerDefaults; a second run would hit the duplicate checks here and in the blocker
     * registry and throw.
     */
    private static boolean registered;

    private AbilityRequirementRegistry() {
    }

    public static void registerDefaults() {
        if (registered) {
            return;
        }
        registered = true;
        requireEmpowered(KIMIKO_RADIATION, 2);
        requireEmpowered(KIMIKO_CHEST_BLAST, 2);
        requireEmpowered(A_TRAIN_SANDEVISTAN, 2);
        requireEmpowered(HUGHIE_GRAB, 2);
        requireEmpoweredPassive(ModPowers.KIMIKO.getId(), PassiveRegistry.RADIATION_AURA.id(), 2);
    }

    public static void requireEmpowered(class_2960 powerId, String abilityId, int tier) {
        requireEmpowered(AbilityKey.of(powerId, abilityId), tier);
    }

    public static void requireEmpowered(AbilityKey key, int tier) {
        int required = checkedTier(tier);
        // The duplicate check runs before the blocker is registered, so a rejected key adds
        // nothing to either registry.
        if (EMPOWERED_TIERS.putIfAbsent(key, required) != null) {
            throw new IllegalArgumentException("Duplicate ability requirement: " + key);
        }
        AbilityAvailabilityManager.registerAbilityBlocker(
                TheBoysMod.id("requirement/" + key.powerId().method_12832() + "/" + key.abilityId()),
                key,
                LOCKED_REASON,
                player -> !isUnlocked(player, key));
    }

    public static void requireEmpoweredPassive(class_2960 powerId, class_2960 passiveId, int tier) {
        PassiveKey key = new PassiveKey(powerId, passiveId);
        if (PASSIVE_EMPOWERED_TIERS.putIfAbsent(key, checkedTier(tier)) != null) {
            throw new IllegalArgumentException("Duplicate passive requirement: " + key);
        }
    }

    public static boolean isUnlocked(class_3222 player, AbilityKey key) {
        // An unregistered key passes tier 0 to hasTier.
        return EmpoweredManager.hasTier(player, requiredEmpoweredTier(key));
    }

    public static boolean isUnlocked(class_1309 entity, AbilityKey key) {
        if (entity instanceof class_3222 player) {
            return isUnlocked(player, key);
        }
        int requiredTier = requiredEmpoweredTier(key);
        if (requiredTier <= 0) {
            return true;
        }
        if (entity instanceof class_1308 mob) {
            // A tier-2 requirement needs hasVOneAbilitiesUnlocked, while tier 1 needs only
            // isEmpowered.
            return requiredTier >= 2
                    ? MobPowerManager.hasVOneAbilitiesUnlocked(mob)
                    : MobPowerManager.isEmpowered(mob);
        }
        // A living entity that is neither a player nor a class_1308 is locked whenever any tier is
        // required.
        return false;
    }

    public static boolean isPassiveUnlocked(class_3222 player, class_2960 powerId, class_2960 passiveId) {
        return EmpoweredManager.hasTier(player, requiredEmpoweredTier(powerId, passiveId));
    }

    public static boolean isPassiveUnlocked(class_1309 entity, class_2960 powerId, class_2960 passiveId) {
        if (entity instanceof class_3222 player) {
            return isPassiveUnlocked(player, powerId, passiveId);
        }
        int requiredTier = requiredEmpoweredTier(powerId, passiveId);
        if (requiredTier <= 0) {
            return true;
        }
        if (entity instanceof class_1308 mob) {
            return requiredTier >= 2
                    ? MobPowerManager.hasVOneAbilitiesUnlocked(mob)
                    : MobPowerManager.isEmpowered(mob);
        }
        return false;
    }

    public static boolean hasVOneUnlocks(class_2960 powerId) {
        if (powerId == null) {
            return false;
        }
        // Makes sure the defaults exist even if this runs before AbilitySystem.register.
        registerDefaults();
        // Both sides are canonicalized, so ids that canonicalize to the same value count as one
        // power.
        class_2960 canonical = PowerRegistry.canonicalize(powerId);
        return EMPOWERED_TIERS.entrySet().stream()
                .anyMatch(entry -> entry.getValue() >= 2
                        && PowerRegistry.canonicalize(entry.getKey().powerId()).equals(canonical))
                || PASSIVE_EMPOWERED_TIERS.entrySet().stream()
                .anyMatch(entry -> entry.getValue() >= 2
                        && PowerRegistry.canonicalize(entry.getKey().powerId()).equals(canonical));
    }

    public static int requiredEmpoweredTier(AbilityKey key) {
        return EMPOWERED_TIERS.getOrDefault(key, 0);
    }

    public static int requiredEmpoweredTier(class_2960 powerId, class_2960 passiveId) {
        return PASSIVE_EMPOWERED_TIERS.getOrDefault(new PassiveKey(powerId, passiveId), 0);
    }

    private static int checkedTier(int tier) {
        // Only 1 and 2 are accepted; 0 is reserved for meaning no requirement.
        if (tier < 1 || tier > 2) {
            throw new IllegalArgumentException("Unsupported Empowered tier: " + tier);
        }
        return tier;
    }

    private record PassiveKey(class_2960 powerId, class_2960 passiveId) {
    }
}
