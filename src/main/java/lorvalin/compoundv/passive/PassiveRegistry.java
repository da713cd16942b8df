/*
 * Holds the fixed catalogue of passive definitions and the table of which powers grant which
 * passives. Each definition is built once as a static constant. registerDefaults then copies the
 * definitions into an id-keyed map and binds them to powers, and the resolver reads both tables
 * through get and grants. Availability is checked lazily through BooleanSupplier callbacks, so
 * config values are read each time a grant is queried rather than when the class loads. Both maps
 * keep insertion order, so registration and binding order fix the order in which passives are
 * listed.
 */
package lorvalin.compoundv.passive;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.kimiko.KimikoConfig;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.speed.SuperSpeedConfig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.class_2960;

public final class PassiveRegistry {
	/**
	 * Keyed by passive id; insertion order is the order in which values and manuallyGrantable
	 * return definitions.
	 */
	private static final Map<class_2960, PassiveDefinition> DEFINITIONS = new LinkedHashMap<>();
	/**
	 * Keyed by power id. Each list keeps bind order, which becomes the order a power's passives
	 * are resolved and shown, and a passive appears at most once per list because bind rejects
	 * repeats.
	 */
	private static final Map<class_2960, List<Grant>> GRANTS_BY_POWER = new LinkedHashMap<>();
	private static boolean defaultsRegistered;

	/**
	 * FLIGHT and STORM_FLIGHT both carry this conflict key, so the two are tagged as the same kind
	 * of passive; its value equals FLIGHT's own id.
	 */
	public static final class_2960 FLIGHT_CONFLICT = TheBoysMod.id("flight");

	/**
	 * Every target type; PLAYERS below limits a passive to the player target alone.
	 */
	private static final Set<PassiveDefinition.TargetType> BOTH = EnumSet.allOf(PassiveDefinition.TargetType.class);
	private static final Set<PassiveDefinition.TargetType> PLAYERS = EnumSet.of(PassiveDefinition.TargetType.PLAYER);

	public static final PassiveDefinition SUPER_STRENGTH = definition("super_strength", grantable(BOTH));
	public static final PassiveDefinition SUPER_JUMP = definition("super_jump", grantable(PLAYERS));
	public static final PassiveDefinition SUPER_DURABILITY = definition("super_durability", grantable(BOTH));
	public static final PassiveDefinition SUPER_STRENGTH_EFFECT = definition("super_strength_effect", grantable(BOTH));
	public static final PassiveDefinition SUPER_REGENERATION = definition("super_regeneration", grantable(BOTH));
	public static final PassiveDefinition SUPER_HEARING = definition("super_hearing", grantable(PLAYERS));
	public static final PassiveDefinition SUPER_INTELLIGENCE = definition("super_intelligence", grantable(PLAYERS));
	public static final PassiveDefinition BLIND = definition("blind", grantable(BOTH));
	public static final PassiveDefinition FLIGHT = definition("flight", grantable(BOTH), FLIGHT_CONFLICT);
	public static final PassiveDefinition STORM_FLIGHT = definition("storm_flight", grantable(BOTH), FLIGHT_CONFLICT);
	public static final PassiveDefinition KNOCKBACK_IMMUNITY = definition("knockback_immunity", grantable(BOTH));
	public static final PassiveDefinition FEATHER_FALLING = definition("feather_falling", grantable(BOTH));
	public static final PassiveDefinition CONDUCTIVE_LIGHTNING = definition("conductive_lightning", inherent(BOTH));
	public static final PassiveDefinition STORM_EMPOWERMENT = definition("storm_empowerment", grantable(BOTH));
	public static final PassiveDefinition FOOD_FUELED_ENERGY = definition("food_fueled_energy", inherent(BOTH));
	public static final PassiveDefinition ACCELERATED_ITEM_USE = definition("accelerated_item_use", grantable(PLAYERS));
	public static final PassiveDefinition AQUATIC_ADAPTATION = definition("aquatic_adaptation", grantable(BOTH));
	public static final PassiveDefinition AUTO_DODGE = definition("auto_dodge", grantable(BOTH));
	/**
	 * The definition-level availability reads the live Kimiko config on every check, so a
	 * radiation radius or damage of zero or below hides the aura for every power that grants it.
	 */
	public static final PassiveDefinition RADIATION_AURA = definition("radiation_aura", grantable(BOTH), null,
			() -> KimikoConfig.current().passiveRadiationRadius > 0 && KimikoConfig.current().passiveRadiationDamage > 0);
	public static final PassiveDefinition ENHANCED_VITALITY = definition("enhanced_vitality", grantable(BOTH));
	public static final PassiveDefinition FIRE_IMMUNITY = definition("fire_immunity", grantable(BOTH));
	public static final PassiveDefinition TUBERCULOSIS = definition("tuberculosis", grantable(BOTH));
	public static final PassiveDefinition SOUL_HARVEST = definition("soul_harvest", grantable(PLAYERS));
	/**
	 * BAD_OMEN and EMPOWERED use the DYNAMIC policy; manuallyGrantable still lists them by
	 * identity even though they are not GRANTABLE.
	 */
	public static final PassiveDefinition BAD_OMEN = definition("bad_omen",
			new Policy(PassiveDefinition.ManualPolicy.DYNAMIC, PLAYERS));
	public static final PassiveDefinition EMPOWERED = definition("empowered",
			new Policy(PassiveDefinition.ManualPolicy.DYNAMIC, PLAYERS));

	@Deprecated
	public static final PassiveDefinition REDSTONE_AFFINITY = definition("redstone_affinity", inherent(PLAYERS));

	private PassiveRegistry() {
	}

	/**
	 * Synchronized and idempotent: the first call registers the listed definitions and binds them
	 * to powers, and later calls return at once.
	 */
	public static synchronized void registerDefaults() {
		if (defaultsRegistered) {
			return;
		}
		// The flag is set before any registration, so if a duplicate id throws partway through, a
		// later call will not retry.
		defaultsRegistered = true;
		// The order of this list sets the order of values().
		for (PassiveDefinition passive : List.of(
				SUPER_STRENGTH, SUPER_JUMP, SUPER_DURABILITY, SUPER_STRENGTH_EFFECT, SUPER_REGENERATION,
				SUPER_HEARING, SUPER_INTELLIGENCE, BLIND, FLIGHT, STORM_FLIGHT, KNOCKBACK_IMMUNITY, FEATHER_FALLING,
				CONDUCTIVE_LIGHTNING, STORM_EMPOWERMENT, FOOD_FUELED_ENERGY, ACCELERATED_ITEM_USE, AQUATIC_ADAPTATION,
				AUTO_DODGE, RADIATION_AURA, ENHANCED_VITALITY, FIRE_IMMUNITY, TUBERCULOSIS, SOUL_HARVEST, BAD_OMEN,
				EMPOWERED)) {
			register(passive);
		}

		// A third argument makes the grant depend on the current config; here laser eyes grant
		// super strength only while the laser config enables it.
		bind(ModPowers.LASER_EYES, SUPER_STRENGTH, () -> LaserConfig.current().hasSuperStrength);
		bind(ModPowers.LASER_EYES, SUPER_JUMP);
		bind(ModPowers.LASER_EYES, SUPER_HEARING);
		bind(ModPowers.LASER_EYES, FLIGHT);
		bind(ModPowers.LASER_EYES, FEATHER_FALLING);
		bind(ModPowers.LASER_EYES, FIRE_IMMUNITY);
		bind(ModPowers.SOLDIER_BOY, SUPER_STRENGTH);
		bind(ModPowers.SOLDIER_BOY, SUPER_JUMP);
		bind(ModPowers.SOLDIER_BOY, FEATHER_FALLING);
		bind(ModPowers.SOLDIER_BOY, FIRE_IMMUNITY);
		bind(ModPowers.BOMBSIGHT, SUPER_STRENGTH);
		bind(ModPowers.BOMBSIGHT, SUPER_JUMP);
		bind(ModPowers.BOMBSIGHT, FLIGHT);
		bind(ModPowers.BOMBSIGHT, FEATHER_FALLING);
		bind(ModPowers.BOMBSIGHT, FIRE_IMMUNITY);
		bind(ModPowers.SUPER_STRENGTH, SUPER_STRENGTH);
		bind(ModPowers.SUPER_STRENGTH, SUPER_JUMP);
		bind(ModPowers.SUPER_STRENGTH, KNOCKBACK_IMMUNITY);
		bind(ModPowers.SUPER_STRENGTH, FEATHER_FALLING);
		bind(ModPowers.SUPER_STRENGTH, FIRE_IMMUNITY);
		bind(ModPowers.STORMFRONT, SUPER_JUMP);
		bind(ModPowers.STORMFRONT, STORM_FLIGHT);
		bind(ModPowers.STORMFRONT, CONDUCTIVE_LIGHTNING);
		bind(ModPowers.STORMFRONT, STORM_EMPOWERMENT);
		bind(ModPowers.STORMFRONT, FEATHER_FALLING);
		bind(ModPowers.SUPER_SPEED, SUPER_STRENGTH, () -> SuperSpeedConfig.current().hasSuperStrength);
		bind(ModPowers.SUPER_SPEED, SUPER_JUMP, () -> SuperSpeedConfig.current().hasSuperStrength);
		bind(ModPowers.SUPER_SPEED, FOOD_FUELED_ENERGY,
				() -> SuperSpeedConfig.current().foodNourishmentEnergyMultiplier > 0);
		bind(ModPowers.SUPER_SPEED, ACCELERATED_ITEM_USE);
		bind(ModPowers.SUPER_SPEED, FEATHER_FALLING);
		bind(ModPowers.FATHER_SPEECH, SUPER_HEARING);
		bind(ModPowers.SISTER_SAGE, SUPER_INTELLIGENCE);
		bind(ModPowers.STARLIGHT, SUPER_JUMP);
		bind(ModPowers.STARLIGHT, FLIGHT);
		bind(ModPowers.STARLIGHT, FEATHER_FALLING);
		bind(ModPowers.HEAT_VISION, SUPER_STRENGTH);
		bind(ModPowers.HEAT_VISION, FEATHER_FALLING);
		bind(ModPowers.THE_DEEP, AQUATIC_ADAPTATION);
		bind(ModPowers.BLACK_NOIR, SUPER_JUMP);
		bind(ModPowers.BLACK_NOIR, AUTO_DODGE);
		bind(ModPowers.BLACK_NOIR, FEATHER_FALLING);
		bind(ModPowers.KIMIKO, RADIATION_AURA);
		bind(ModPowers.KIMIKO, ENHANCED_VITALITY);
		bind(ModPowers.LAMPLIGHTER, FIRE_IMMUNITY);
		bind(ModPowers.JETSTREAK, SUPER_JUMP);
		bind(ModPowers.JETSTREAK, FLIGHT);
		bind(ModPowers.JETSTREAK, FEATHER_FALLING);
		bind(ModPowers.NAQIB, FIRE_IMMUNITY);
		bind(ModPowers.TRANSLUCENT, FEATHER_FALLING);
		bind(ModPowers.NECROMANCER, SOUL_HARVEST);
		bind(ModPowers.THE_SHIFTER, SUPER_HEARING);
		bind(ModPowers.COPY, SUPER_STRENGTH);
		bind(ModPowers.GOLDEN_BOY, SUPER_STRENGTH);
		bind(ModPowers.GOLDEN_BOY, SUPER_JUMP);
		bind(ModPowers.GOLDEN_BOY, FIRE_IMMUNITY);
		bind(ModPowers.GOLDEN_BOY, FLIGHT);
		bind(ModPowers.BLINDSPOT, BLIND);
		bind(ModPowers.BLINDSPOT, SUPER_HEARING);
		bind(ModPowers.SIXSEVEN, SUPER_STRENGTH);
		bind(ModPowers.SIXSEVEN, SUPER_JUMP);
		bind(ModPowers.SIXSEVEN, STORM_FLIGHT);
		bind(ModPowers.SIXSEVEN, FIRE_IMMUNITY);

		// Every power in PowerRegistry gets durability, the strength effect and regeneration. This
		// needs PowerRegistry to be filled before this runs, and because bind rejects a repeat,
		// none of these three may also be bound explicitly above.
		for (Power power : PowerRegistry.values()) {
			bind(power, SUPER_DURABILITY);
			bind(power, SUPER_STRENGTH_EFFECT);
			bind(power, SUPER_REGENERATION);
		}
	}

	/**
	 * Throws instead of overwriting when the id is already present, so the first definition stays
	 * in place; returns the argument so the caller can keep using it.
	 */
	public static synchronized PassiveDefinition register(PassiveDefinition definition) {
		Objects.requireNonNull(definition, "definition");
		if (DEFINITIONS.putIfAbsent(definition.id(), definition) != null) {
			throw new IllegalArgumentException("Duplicate passive id: " + definition.id());
		}
		return definition;
	}

	/**
	 * A null id and an unknown id both give null.
	 */
	public static PassiveDefinition get(class_2960 id) {
		return id == null ? null : DEFINITIONS.get(id);
	}

	/**
	 * Returns a snapshot copy, so callers cannot change the registry through it.
	 */
	public static List<PassiveDefinition> values() {
		return List.copyOf(DEFINITIONS.values());
	}

	/**
	 * Keeps GRANTABLE definitions plus BAD_OMEN and EMPOWERED, so INHERENT_ONLY ones such as
	 * conductive lightning and food fueled energy are left out.
	 */
	public static List<PassiveDefinition> manuallyGrantable() {
		return values().stream()
				.filter(p -> p.manualPolicy() == PassiveDefinition.ManualPolicy.GRANTABLE
						|| p == BAD_OMEN || p == EMPOWERED)
				.toList();
	}

	/**
	 * A null power yields an empty list, which lets the resolver loop over a missing power's
	 * grants without ever reading its id.
	 */
	public static List<Grant> grants(Power power) {
		return power == null ? List.of() : grants(power.getId());
	}

	/**
	 * Returns a copy of the bound grants, or an empty list for a null or unbound id; availability
	 * is not filtered here.
	 */
	public static List<Grant> grants(class_2960 powerId) {
		List<Grant> grants = powerId == null ? null : GRANTS_BY_POWER.get(powerId);
		return grants == null ? List.of() : List.copyOf(grants);
	}

	/**
	 * True only when the power binds a grant with the same passive id and that grant is currently
	 * available; for example, super speed grants FOOD_FUELED_ENERGY only while
	 * foodNourishmentEnergyMultiplier is above zero.
	 */
	public static boolean grants(Power power, PassiveDefinition passive) {
		return power != null && passive != null && grants(power).stream()
				.anyMatch(g -> g.passive().id().equals(passive.id()) && g.isAvailable());
	}

	private static void bind(Power power, PassiveDefinition passive) {
		bind(power, passive, () -> true);
	}

	/**
	 * Grants are matched by passive id, so binding the same passive twice to one power throws
	 * IllegalArgumentException.
	 */
	private static void bind(Power power, PassiveDefinition passive, BooleanSupplier available) {
		List<Grant> list = GRANTS_BY_POWER.computeIfAbsent(power.getId(), ignored -> new ArrayList<>());
		if (list.stream().anyMatch(g -> g.passive().id().equals(passive.id()))) {
			throw new IllegalArgumentException("Duplicate passive grant");
		}
		list.add(new Grant(passive, available));
	}

	private static Policy grantable(Set<PassiveDefinition.TargetType> targets) {
		return new Policy(PassiveDefinition.ManualPolicy.GRANTABLE, targets);
	}

	private static Policy inherent(Set<PassiveDefinition.TargetType> targets) {
		return new Policy(PassiveDefinition.ManualPolicy.INHERENT_ONLY, targets);
	}

	private static PassiveDefinition definition(String path, Policy policy) {
		return definition(path, policy, null, () -> true);
	}

	private static PassiveDefinition definition(String path, Policy policy, class_2960 conflict) {
		return definition(path, policy, conflict, () -> true);
	}

	/**
	 * Derives the id and translation keys from the path: "super_jump" gives the id from
	 * TheBoysMod.id("super_jump") and the keys "passive.compoundv.super_jump.name" and
	 * "passive.compoundv.super_jump.description". The shorter overloads pass no conflict and an
	 * always-true availability.
	 */
	private static PassiveDefinition definition(String path, Policy policy, class_2960 conflict,
			BooleanSupplier availability) {
		return new PassiveDefinition(TheBoysMod.id(path), "passive.compoundv." + path + ".name",
				"passive.compoundv." + path + ".description", policy.manualPolicy(), policy.targets(), conflict,
				availability);
	}

	/**
	 * Pairs a manual policy with its target types so the constants above can pass both as one
	 * argument.
	 */
	private record Policy(PassiveDefinition.ManualPolicy manualPolicy, Set<PassiveDefinition.TargetType> targets) {
	}

	public record Grant(PassiveDefinition passive, BooleanSupplier availability) {
		/**
		 * Requires both the definition's own availability and this binding's condition, so a
		 * passive can be switched off everywhere or only for one power.
		 */
		public boolean isAvailable() {
			return passive.isAvailable() && availability.getAsBoolean();
		}
	}
}
