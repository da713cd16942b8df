package lorvalin.compoundv.passive;

import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sistersage.SisterSageManager;

import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;

/**
 * Answers whether an entity holds a passive. A passive is held when PassiveResolver displays it,
 * and it is in effect (runtime) when it is held and the entity's passives are not suppressed.
 * Null entities, ids and passives never hold anything.
 */
public final class PassiveAccess {
    private PassiveAccess() {
    }

    /**
     * Displayed by the resolver. An Empowered Deep whose power suppresses Bad Omen does not count
     * as holding it.
     */
    public static boolean has(class_1309 entity, PassiveDefinition passive) {
        if (entity == null || passive == null) {
            return false;
        }
        if (passive == PassiveRegistry.BAD_OMEN && entity instanceof class_1657 player
                && DeepManager.isBadOmenSuppressed(player)) {
            return false;
        }
        for (PassiveDefinition displayed : PassiveResolver.resolveDisplay(entity)) {
            if (displayed.id().equals(passive.id())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRuntime(class_1309 entity, PassiveDefinition passive) {
        // The cheap suppression check runs before the resolver.
        return entity != null && passive != null && !isSuppressed(entity) && has(entity, passive);
    }

    /** Unregistered ids are never in effect. */
    public static boolean hasRuntime(class_1309 entity, class_2960 id) {
        return id != null && hasRuntime(entity, PassiveRegistry.get(id));
    }

    /**
     * In effect and granted through this power, as the entity's own power or its copied one. A
     * passive held only by a manual grant, or granted only by another power, does not count.
     */
    public static boolean hasForPower(class_1309 entity, PassiveDefinition passive, Power power) {
        if (power == null || !hasRuntime(entity, passive)) {
            return false;
        }
        Set<PassiveResolver.Source> sources = PassiveResolver.resolveAdminSources(entity).get(passive);
        if (sources == null) {
            return false;
        }
        for (PassiveResolver.Source source : sources) {
            Power from = sourcePower(entity, source);
            if (from != null && PowerRegistry.samePower(from.getId(), power.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * V toxicity at the disabled-effects threshold switches every passive off until it drops
     * again. Silence does not: silenced players keep their passive effects.
     */
    public static boolean isSuppressed(class_1309 entity) {
        if (entity instanceof class_1657 player) {
            return VSystemManager.disablesPassiveEffects(player);
        }
        return entity instanceof class_1308 mob && MobVSystemManager.disablesPassiveEffects(mob);
    }

    /**
     * Holds at least one power of its own. Manual passives and admin tiers only apply while this
     * is true.
     */
    public static boolean hasCompoundOwnership(class_1309 entity) {
        if (entity instanceof class_1657 player) {
            return !PowerManager.getData(player).getPowers().isEmpty();
        }
        if (entity instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            return data != null && data.hasAny();
        }
        return false;
    }

    /**
     * Left out of the resolved passives for a while without changing any stored state. Super
     * Intelligence is unavailable during a Sister Sage lobotomy.
     */
    public static boolean isTemporarilyOmitted(class_1309 entity, PassiveDefinition passive) {
        return passive == PassiveRegistry.SUPER_INTELLIGENCE
                && entity instanceof class_1657 player
                && SisterSageManager.isLobotomyActive(player);
    }

    /**
     * The power behind a resolver source: the own (first, for mobs) power for DEFAULT and the
     * copied power for COPIED. Manual and dynamic sources have no power.
     */
    private static Power sourcePower(class_1309 entity, PassiveResolver.Source source) {
        if (source != PassiveResolver.Source.DEFAULT && source != PassiveResolver.Source.COPIED) {
            return null;
        }
        boolean own = source == PassiveResolver.Source.DEFAULT;
        if (entity instanceof class_1657 player) {
            return own ? PowerManager.getActivePower(player) : CopiedPowerAccess.getCopiedPower(player);
        }
        if (entity instanceof class_1308 mob) {
            MobPowerData data = MobPowerManager.getData(mob);
            if (data == null) {
                return null;
            }
            if (!own) {
                return data.hasCopiedPower() ? PowerRegistry.get(data.getCopiedPower()) : null;
            }
            for (class_2960 id : data.getPowers()) {
                return PowerRegistry.get(id);
            }
        }
        return null;
    }
}
