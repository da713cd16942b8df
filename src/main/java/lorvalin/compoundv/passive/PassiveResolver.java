/*
 * Works out which passives an entity currently has and where each came from, using the grant
 * tables in PassiveRegistry. resolveWithSources tries the sources in a fixed order (inherent
 * power, copied power, manual passives, then dynamic ones) and keeps only the first source for
 * each passive id. resolveAdminSources instead keeps every source per passive. Each grant must
 * pass unlock state, temporary omission, copy rules, availability, per-entity disabling and tier
 * before it counts, while the config-only resolveDisplay overload previews a pair of powers with
 * no entity at all.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.EmpoweredManager;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class PassiveResolver {
	/**
	 * Tells where a resolved passive came from; the declared order matches the order in which
	 * resolveWithSources tries the sources.
	 */
	public enum Source {
		DEFAULT,
		COPIED,
		MANUAL,
		DYNAMIC
	}

	public record ResolvedPassive(PassiveDefinition definition, Source source) {
	}

	private PassiveResolver() {
	}

	/**
	 * Same result as resolveWithSources, with the source dropped.
	 */
	public static List<PassiveDefinition> resolveDisplay(class_1309 entity) {
		return resolveWithSources(entity).stream().map(ResolvedPassive::definition).toList();
	}

	/**
	 * Returns an empty list for null and for entities that are neither players nor mobs.
	 */
	public static List<ResolvedPassive> resolveWithSources(class_1309 entity) {
		if (entity == null) {
			return List.of();
		}
		// Keyed by passive id with putIfAbsent, so the first source to reach a passive wins: a
		// player whose active and copied powers both grant SUPER_JUMP gets it once, tagged
		// DEFAULT.
		LinkedHashMap<class_2960, ResolvedPassive> ordered = new LinkedHashMap<>();
		if (entity instanceof class_1657 player) {
			PlayerPowerData data = PowerManager.getData(player);
			// A missing active or copied power gives no grants, so appendPower never reads its id.
			appendPower(ordered, entity, PowerManager.getActivePower(player), Source.DEFAULT);
			appendPower(ordered, entity, CopiedPowerAccess.getCopiedPower(player), Source.COPIED);
			// Manual passives count only while the player holds at least one power.
			if (!data.getPowers().isEmpty()) {
				appendManual(ordered, entity, data.getManualPassives());
			}
			if (data.hasBadOmen()) {
				append(ordered, PassiveRegistry.BAD_OMEN, Source.DYNAMIC);
			}
			// Empowerment is checked only for server-side players.
			if (player instanceof class_3222 serverPlayer && EmpoweredManager.isEmpowered(serverPlayer)) {
				append(ordered, PassiveRegistry.EMPOWERED, Source.DYNAMIC);
			}
		} else if (entity instanceof class_1308 mob) {
			MobPowerData data = MobPowerManager.getData(mob);
			// A mob with no power data resolves to nothing.
			if (data == null) {
				return List.of();
			}
			// Only a mob's first power contributes its passives.
			for (class_2960 powerId : data.getPowers()) {
				appendPower(ordered, entity, PowerRegistry.get(powerId), Source.DEFAULT);
				break;
			}
			if (data.hasCopiedPower()) {
				appendPower(ordered, entity, PowerRegistry.get(data.getCopiedPower()), Source.COPIED);
			}
			if (data.hasAny()) {
				appendManual(ordered, entity, data.getManualPassives());
			}
			// Mobs can be empowered but never receive BAD_OMEN.
			if (EmpoweredManager.isEmpowered(mob)) {
				append(ordered, PassiveRegistry.EMPOWERED, Source.DYNAMIC);
			}
		}
		return List.copyOf(ordered.values());
	}

	/**
	 * Records every source that reaches a passive. It seeds the map from the display result, then
	 * walks the inherent, copied, manual and dynamic sources again and adds each into the
	 * passive's set, so a passive granted by both powers shows DEFAULT and COPIED.
	 */
	public static Map<PassiveDefinition, Set<Source>> resolveAdminSources(class_1309 entity) {
		LinkedHashMap<PassiveDefinition, LinkedHashSet<Source>> sources = new LinkedHashMap<>();
		for (ResolvedPassive value : resolveWithSources(entity)) {
			sources.computeIfAbsent(value.definition(), ignored -> new LinkedHashSet<>()).add(value.source());
		}
		if (entity instanceof class_1657 player) {
			appendAdminPower(sources, entity, PowerManager.getActivePower(player), Source.DEFAULT);
			appendAdminPower(sources, entity, CopiedPowerAccess.getCopiedPower(player), Source.COPIED);
			for (class_2960 id : PowerManager.getData(player).getManualPassives()) {
				PassiveDefinition passive = PassiveRegistry.get(id);
				if (passive != null
						&& !PassiveStateAccess.isDisabled(entity, passive)
						&& !PassiveAccess.isTemporarilyOmitted(entity, passive)) {
					appendAdmin(sources, passive, Source.MANUAL);
				}
			}
			if (PowerManager.getData(player).hasBadOmen()) {
				appendAdmin(sources, PassiveRegistry.BAD_OMEN, Source.DYNAMIC);
			}
			if (player instanceof class_3222 serverPlayer && EmpoweredManager.isEmpowered(serverPlayer)) {
				appendAdmin(sources, PassiveRegistry.EMPOWERED, Source.DYNAMIC);
			}
		} else if (entity instanceof class_1308 mob) {
			MobPowerData data = MobPowerManager.getData(mob);
			if (data != null) {
				for (class_2960 id : data.getPowers()) {
					appendAdminPower(sources, entity, PowerRegistry.get(id), Source.DEFAULT);
					break;
				}
				if (data.hasCopiedPower()) {
					appendAdminPower(sources, entity, PowerRegistry.get(data.getCopiedPower()), Source.COPIED);
				}
				for (class_2960 id : data.getManualPassives()) {
					PassiveDefinition passive = PassiveRegistry.get(id);
					if (passive != null && !PassiveStateAccess.isDisabled(entity, passive)) {
						appendAdmin(sources, passive, Source.MANUAL);
					}
				}
				if (EmpoweredManager.isEmpowered(mob)) {
					appendAdmin(sources, PassiveRegistry.EMPOWERED, Source.DYNAMIC);
				}
			}
		}
		// Set.copyOf gives each source set an unspecified iteration order, while the outer map
		// keeps passive order; the returned map and sets cannot be modified.
		LinkedHashMap<PassiveDefinition, Set<Source>> immutable = new LinkedHashMap<>();
		sources.forEach((key, set) -> immutable.put(key, Set.copyOf(set)));
		return Collections.unmodifiableMap(immutable);
	}

	/**
	 * Uses the same filter chain as appendPower, but adds the source to a set instead of keeping
	 * only the first.
	 */
	private static void appendAdminPower(Map<PassiveDefinition, LinkedHashSet<Source>> out, class_1309 entity, Power power, Source source) {
		for (PassiveRegistry.Grant grant : PassiveRegistry.grants(power)) {
			if (!AbilityRequirementRegistry.isPassiveUnlocked(entity, power.getId(), grant.passive().id())) continue;
			if (PassiveAccess.isTemporarilyOmitted(entity, grant.passive())) continue;
			if (source == Source.COPIED && !CopiedPowerAccess.allowsBorrowedPassive(grant.passive())) continue;
			if (!grant.isAvailable() || PassiveStateAccess.isDisabled(entity, grant.passive())) continue;
			if (PassiveStatEffects.isTiered(grant.passive())
					&& PassiveStatEffects.tierForPower(entity, grant.passive(), power) <= 0) continue;
			appendAdmin(out, grant.passive(), source);
		}
	}

	private static void appendAdmin(Map<PassiveDefinition, LinkedHashSet<Source>> out,
			PassiveDefinition passive, Source source) {
		// Skips null passives and passives that are currently unavailable.
		if (passive == null || !passive.isAvailable()) {
			return;
		}
		out.computeIfAbsent(passive, ignored -> new LinkedHashSet<>()).add(source);
	}

	/**
	 * Previews passives from a power pair and a bad-omen flag alone. With no entity it skips the
	 * unlock, omission and disabled checks, uses configuredTier for tiered passives and never adds
	 * EMPOWERED.
	 */
	public static List<PassiveDefinition> resolveDisplay(Power inherent, Power copied, boolean badOmen) {
		LinkedHashMap<class_2960, ResolvedPassive> ordered = new LinkedHashMap<>();
		appendConfiguredPower(ordered, inherent, Source.DEFAULT);
		appendConfiguredPower(ordered, copied, Source.COPIED);
		if (badOmen) {
			append(ordered, PassiveRegistry.BAD_OMEN, Source.DYNAMIC);
		}
		return ordered.values().stream().map(ResolvedPassive::definition).toList();
	}

	/**
	 * Ignores unknown ids, as well as passives that are disabled or temporarily omitted on this
	 * entity.
	 */
	private static void appendManual(Map<class_2960, ResolvedPassive> out, class_1309 entity, Iterable<class_2960> ids) {
		for (class_2960 id : ids) {
			PassiveDefinition definition = PassiveRegistry.get(id);
			if (definition != null && !PassiveStateAccess.isDisabled(entity, definition)
					&& !PassiveAccess.isTemporarilyOmitted(entity, definition)) {
				append(out, definition, Source.MANUAL);
			}
		}
	}

	/**
	 * A grant counts only if the entity has unlocked it for this power, it is not temporarily
	 * omitted, copying allows it when the power is borrowed, it is available and not disabled,
	 * and, for a tiered passive, the entity's tier from this power is above zero.
	 */
	private static void appendPower(Map<class_2960, ResolvedPassive> out, class_1309 entity, Power power, Source source) {
		for (PassiveRegistry.Grant grant : PassiveRegistry.grants(power)) {
			if (!AbilityRequirementRegistry.isPassiveUnlocked(entity, power.getId(), grant.passive().id())) continue;
			if (PassiveAccess.isTemporarilyOmitted(entity, grant.passive())) {
				continue;
			}
			if (source == Source.COPIED && !CopiedPowerAccess.allowsBorrowedPassive(grant.passive())) {
				continue;
			}
			if (!grant.isAvailable() || PassiveStateAccess.isDisabled(entity, grant.passive())) {
				continue;
			}
			if (PassiveStatEffects.isTiered(grant.passive())
					&& PassiveStatEffects.tierForPower(entity, grant.passive(), power) <= 0) {
				continue;
			}
			append(out, grant.passive(), source);
		}
	}

	private static void appendConfiguredPower(Map<class_2960, ResolvedPassive> out, Power power, Source source) {
		for (PassiveRegistry.Grant grant : PassiveRegistry.grants(power)) {
			if (source == Source.COPIED && !CopiedPowerAccess.allowsBorrowedPassive(grant.passive())) {
				continue;
			}
			if (!grant.isAvailable()) {
				continue;
			}
			if (PassiveStatEffects.isTiered(grant.passive())
					&& PassiveStatEffects.configuredTier(grant.passive(), power) <= 0) {
				continue;
			}
			append(out, grant.passive(), source);
		}
	}

	/**
	 * Checks definition-level availability again here because manual and dynamic passives reach
	 * this method without any grant check.
	 */
	private static void append(Map<class_2960, ResolvedPassive> out, PassiveDefinition passive, Source source) {
		if (passive.isAvailable()) {
			out.putIfAbsent(passive.id(), new ResolvedPassive(passive, source));
		}
	}
}
