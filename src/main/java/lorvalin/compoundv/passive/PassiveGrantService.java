/*
 * Grants, revokes and sets tiers of passives on an entity, and reports each outcome as a Result
 * code rather than by throwing. BAD_OMEN and EMPOWERED are handed to DeepManager and
 * EmpoweredManager and accepted only for class_3222 targets. Other passives go through the stored
 * manual list, PassiveStateAccess enable/disable and tier overrides. Manual lists live in
 * PowerManager data for class_1657 and MobPowerManager data for class_1308. Each successful
 * mutation ends in changed, which reconciles the runtime registry, sends a snapshot and notifies
 * listeners; reconcileOwnership drops manual passives that clash with non-manual conflict groups.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Manual grant/revoke/tier service for players and mobs. */
public final class PassiveGrantService {
    /**
     * A CopyOnWriteArrayList lets changed iterate while other code registers listeners, with no
     * ConcurrentModificationException.
     */
    private static final List<MutationListener> LISTENERS = new CopyOnWriteArrayList<>();

    private PassiveGrantService() {
    }

    public static void addMutationListener(MutationListener listener) {
        // Null listeners are dropped, so changed needs no null check; registering the same
        // listener twice means it is notified twice per change.
        if (listener != null) LISTENERS.add(listener);
    }

    public static Result grant(class_1309 target, class_2960 id) {
        // This check runs before the registry lookup, so an unknown id on a rejected target yields
        // UNSUPPORTED_TARGET, not UNKNOWN_PASSIVE.
        if (target == null || target.method_37908().method_8608()) return Result.UNSUPPORTED_TARGET;
        PassiveDefinition passive = PassiveRegistry.get(id);
        if (passive == null) return Result.UNKNOWN_PASSIVE;
        if (!passive.supports(target)) return Result.UNSUPPORTED_TARGET;

        // BAD_OMEN skips the manual-policy and ownership checks; applyBadOmen returning false is
        // reported as ALREADY_EFFECTIVE.
        if (passive == PassiveRegistry.BAD_OMEN) {
            if (target instanceof class_3222 player) {
                boolean applied = DeepManager.applyBadOmen(player, DeepManager.ADMIN_BAD_OMEN_SOURCE);
                return applied ? changed(player, Result.GRANTED) : Result.ALREADY_EFFECTIVE;
            }
            return Result.UNSUPPORTED_TARGET;
        }

        if (passive == PassiveRegistry.EMPOWERED) {
            if (target instanceof class_3222 player) {
                if (!PassiveAccess.hasCompoundOwnership(player)) return Result.TARGET_HAS_NO_POWER;
                // A positive tier override counts as already empowered, and a fresh grant always
                // starts at admin tier 1.
                if (PassiveStateAccess.tierOverride(player, passive) > 0) return Result.ALREADY_EFFECTIVE;
                EmpoweredManager.setAdminTier(player, 1);
                return changed(player, Result.GRANTED);
            }
            return Result.UNSUPPORTED_TARGET;
        }

        // Both policy and availability failures map to the same NOT_GRANTABLE code.
        if (passive.manualPolicy() != PassiveDefinition.ManualPolicy.GRANTABLE)
            return Result.NOT_GRANTABLE;
        if (!passive.isAvailable())
            return Result.NOT_GRANTABLE;

        if (!PassiveAccess.hasCompoundOwnership(target)) return Result.TARGET_HAS_NO_POWER;
        // When enable reports true, the grant is finished and nothing is stored, which undoes the
        // disable path taken by revoke for non-manual passives.
        if (PassiveStateAccess.enable(target, id)) return changed(target, Result.GRANTED);
        // A passive counts as active if it is in the manual list or if resolveDisplay lists it
        // from any source.
        boolean active = containsStored(target, id) || PassiveResolver.resolveDisplay(target).stream()
                .anyMatch(value -> value.id().equals(id));
        if (active) return Result.ALREADY_EFFECTIVE;

        // Conflicts are checked only after the active check, so re-granting a displayed passive
        // gives ALREADY_EFFECTIVE and never clashes with its own group.
        if (conflicts(target, passive)) return Result.CONFLICT;
        // addStored is false for entity types without a manual list, for a class_1308 without
        // data, or when the id is already stored.
        if (!addStored(target, id)) return Result.ALREADY_EFFECTIVE;
        // Tier 1 is written only when no positive override exists, so a tier set earlier survives
        // revoke and re-grant.
        if (PassiveStatEffects.isTiered(passive)
                && PassiveStateAccess.tierOverride(target, passive) <= 0)
            PassiveStateAccess.setTier(target, id, 1);
        return changed(target, Result.GRANTED);
    }

    public static Result revoke(class_1309 target, class_2960 id) {
        if (target == null || target.method_37908().method_8608()) return Result.UNSUPPORTED_TARGET;
        PassiveDefinition passive = PassiveRegistry.get(id);
        if (passive == null) return Result.UNKNOWN_PASSIVE;

        if (passive == PassiveRegistry.BAD_OMEN) {
            if (target instanceof class_3222 player) {
                int cleared = DeepManager.clearBadOmen(player);
                // A count of zero means there was nothing to clear.
                return cleared > 0 ? changed(player, Result.REVOKED) : Result.NOT_MANUALLY_GRANTED;
            }
            return Result.UNSUPPORTED_TARGET;
        }

        if (passive == PassiveRegistry.EMPOWERED) {
            if (target instanceof class_3222 player) {
                // Unlike grant, revoking EMPOWERED does not check compound ownership.
                if (!EmpoweredManager.isEmpowered(player)) return Result.NOT_MANUALLY_GRANTED;
                EmpoweredManager.clear(player);
                return changed(player, Result.REVOKED);
            }
            return Result.UNSUPPORTED_TARGET;
        }

        if (passive.manualPolicy() != PassiveDefinition.ManualPolicy.GRANTABLE)
            return Result.NOT_GRANTABLE;
        // The manual entry is removed first; the disable path is tried only when no manual entry
        // existed.
        if (removeStored(target, id)) return changed(target, Result.REVOKED);
        // For example, a passive resolved only from a non-MANUAL source makes removeStored false
        // and defaultOwned true, so disable records it and the result is REVOKED.
        boolean defaultOwned = PassiveResolver.resolveWithSources(target).stream()
                .anyMatch(value -> value.definition().id().equals(id)
                        && value.source() != PassiveResolver.Source.MANUAL);
        if (defaultOwned && PassiveStateAccess.disable(target, id))
            return changed(target, Result.REVOKED);
        return Result.NOT_MANUALLY_GRANTED;
    }

    public static Result setTier(class_1309 target, class_2960 id, int tier) {
        if (target == null || target.method_37908().method_8608()) return Result.UNSUPPORTED_TARGET;
        PassiveDefinition passive = PassiveRegistry.get(id);
        if (passive == null) return Result.UNKNOWN_PASSIVE;

        if (passive == PassiveRegistry.EMPOWERED) {
            if (target instanceof class_3222 player) {
                if (!PassiveAccess.hasCompoundOwnership(player)) return Result.TARGET_HAS_NO_POWER;
                if (!EmpoweredManager.isEmpowered(player)) return Result.NOT_MANUALLY_GRANTED;
                // The requested tier is passed on unchanged; clampTier is applied only on the
                // general path below.
                boolean changed = EmpoweredManager.setAdminTier(player, tier);
                return changed ? changed(player, Result.TIER_CHANGED) : Result.ALREADY_EFFECTIVE;
            }
            return Result.UNSUPPORTED_TARGET;
        }

        if (!PassiveStatEffects.isTiered(passive)) return Result.NOT_GRANTABLE;
        if (!PassiveAccess.hasCompoundOwnership(target)) return Result.TARGET_HAS_NO_POWER;
        // Only passives that resolveDisplay currently lists can be tiered; anything else gives
        // NOT_MANUALLY_GRANTED.
        boolean selected = PassiveResolver.resolveDisplay(target).stream()
                .anyMatch(value -> value.id().equals(id));
        if (!selected) return Result.NOT_MANUALLY_GRANTED;

        // If clamping maps the request onto the tier already stored, setTier reports no change and
        // the result is ALREADY_EFFECTIVE.
        int clamped = PassiveStatEffects.clampTier(passive, tier);
        return PassiveStateAccess.setTier(target, id, clamped)
                ? changed(target, Result.TIER_CHANGED) : Result.ALREADY_EFFECTIVE;
    }

    /**
     * Returns how many entries were removed, and it reconciles and syncs even when that count is
     * 0. It has no world-side check and does not notify MutationListeners.
     */
    public static int reconcileOwnership(class_1309 target) {
        if (target == null) return 0;
        if (!PassiveAccess.hasCompoundOwnership(target)) {
            // Without ownership, manual passives, disabled entries and tier overrides are all
            // wiped, and the return value adds up all three counts.
            int removed = clearStored(target) + clearOverrides(target);
            PassiveRuntimeRegistry.reconcile(target);
            sync(target);
            return removed;
        }
        // These are the conflict groups claimed by non-MANUAL sources; manual ones are left out so
        // a manual passive cannot evict itself.
        Set<class_2960> defaultGroups = new HashSet<>();
        for (PassiveResolver.ResolvedPassive resolved : PassiveResolver.resolveWithSources(target)) {
            if (resolved.source() != PassiveResolver.Source.MANUAL
                    && resolved.definition().conflictGroup() != null)
                defaultGroups.add(resolved.definition().conflictGroup());
        }
        int removed = 0;
        // Iterating a copy keeps the loop unaffected by removals made through removeStored.
        for (class_2960 stored : new ArrayList<>(stored(target))) {
            PassiveDefinition passive = PassiveRegistry.get(stored);
            // For example, a default passive in group G and a stored manual passive in G remove
            // the manual one and add 1 to the count.
            if (passive != null && passive.conflictGroup() != null
                    && defaultGroups.contains(passive.conflictGroup())
                    && removeStored(target, stored)) removed++;
        }
        PassiveRuntimeRegistry.reconcile(target);
        sync(target);
        return removed;
    }

    /** Lists the target's resolved passives together with their sources. */
    public static List<PassiveResolver.ResolvedPassive> list(class_1309 target) {
        return PassiveResolver.resolveWithSources(target);
    }

    private static boolean conflicts(class_1309 target, PassiveDefinition passive) {
        // A passive with no conflict group never conflicts.
        class_2960 group = passive.conflictGroup();
        return group != null && PassiveResolver.resolveDisplay(target).stream()
                .anyMatch(value -> group.equals(value.conflictGroup()));
    }

    /**
     * Used only for successful mutations; listeners run last, after reconcile and the snapshot
     * send.
     */
    private static Result changed(class_1309 target, Result result) {
        PassiveRuntimeRegistry.reconcile(target);
        sync(target);
        for (MutationListener listener : LISTENERS) listener.changed(target);
        return result;
    }

    private static void sync(class_1309 target) {
        // Only class_3222 targets receive a snapshot; mobs get only the runtime reconcile.
        if (target instanceof class_3222 player) PassiveNetworking.sendSnapshot(player);
    }

    /**
     * Other entity types, and class_1308 entities without data, get an immutable empty list;
     * callers here only read it.
     */
    private static Collection<class_2960> stored(class_1309 target) {
        if (target instanceof class_1657 p) return PowerManager.getData(p).getManualPassives();
        if (target instanceof class_1308 m) {
            MobPowerData d = MobPowerManager.getData(m);
            return d == null ? List.of() : d.getManualPassives();
        }
        return List.of();
    }

    private static boolean containsStored(class_1309 e, class_2960 id) {
        return stored(e).contains(id);
    }

    private static boolean addStored(class_1309 e, class_2960 id) {
        if (e instanceof class_1657 p) return PowerManager.getData(p).addManualPassive(id);
        if (e instanceof class_1308 m) {
            MobPowerData d = MobPowerManager.getData(m);
            return d != null && d.addManualPassive(id);
        }
        return false;
    }

    private static boolean removeStored(class_1309 e, class_2960 id) {
        if (e instanceof class_1657 p) return PowerManager.getData(p).removeManualPassive(id);
        if (e instanceof class_1308 m) {
            MobPowerData d = MobPowerManager.getData(m);
            return d != null && d.removeManualPassive(id);
        }
        return false;
    }

    private static int clearStored(class_1309 e) {
        if (e instanceof class_1657 p) return PowerManager.getData(p).clearManualPassives();
        if (e instanceof class_1308 m) {
            MobPowerData d = MobPowerManager.getData(m);
            return d == null ? 0 : d.clearManualPassives();
        }
        return 0;
    }

    /**
     * The count adds disabled entries and tier entries, so one passive that has both counts twice.
     */
    private static int clearOverrides(class_1309 e) {
        if (e instanceof class_1657 p) return PowerManager.getData(p).clearDisabledPassives() + PowerManager.getData(p).clearPassiveTiers();
        if (e instanceof class_1308 m) {
            MobPowerData d = MobPowerManager.getData(m);
            return d == null ? 0 : d.clearDisabledPassives() + d.clearPassiveTiers();
        }
        return 0;
    }

    /**
     * Called once per successful mutation, with the entity that changed.
     */
    public interface MutationListener { void changed(class_1309 target); }

    public enum Result {
        GRANTED, REVOKED, ALREADY_EFFECTIVE, NOT_MANUALLY_GRANTED, UNKNOWN_PASSIVE,
        NOT_GRANTABLE, UNSUPPORTED_TARGET, TARGET_HAS_NO_POWER, CONFLICT, TIER_CHANGED
    }
}
