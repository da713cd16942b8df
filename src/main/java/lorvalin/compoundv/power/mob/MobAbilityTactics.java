/*
 * Turns an ability spec into a tactical Profile and provides static scoring helpers built on it.
 * profile looks up a fixed template by the string taken from the spec's id, or derives one from
 * the spec's flight, cooldown, sustained and weight fields, and then narrows the template's
 * preferred range into the spec's own hard range. rangeFit, repetitionPenalty, retreatModifier and
 * comboModifier each return a factor for a caller to combine into a score. All tables are built
 * once during class initialization and are only read afterwards.
 */
package lorvalin.compoundv.power.mob;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Side-effect-free per-ability tactical intent used as scoring bounds and bias. */
public final class MobAbilityTactics {
    /**
     * Each template carries one Role, which names the kind of tactical intent the ability serves.
     */
    public enum Role {
        MELEE, PRESSURE, SUSTAINED, HEAVY, CLOSE_AOE, CONTROL,
        MOBILITY, DEFENSE, RECOVERY, FIELD, STATE
    }

    /**
     * The compact constructor normalizes the range: a NaN, infinite or negative value becomes 0,
     * and the max is raised to at least the min. For example, (5, 3) becomes (5, 5) and (NaN, 10)
     * becomes (0, 10).
     */
    public record Profile(
        Role role,
        double preferredMinRange,
        double preferredMaxRange,
        boolean aerialPreference,
        boolean stableAimPreference,
        boolean opener,
        boolean payoff,
        boolean sensibleWhileRetreating
    ) {
        public Profile {
            role = Objects.requireNonNull(role, "role");
            preferredMinRange = finiteNonNegative(preferredMinRange);
            // preferredMinRange has already been reassigned on the line above, so the max is
            // compared against the cleaned minimum and not the raw argument.
            preferredMaxRange = Math.max(preferredMinRange, finiteNonNegative(preferredMaxRange));
        }

        /**
         * These accessors are aliases that return the same values as the record components.
         */
        public double minRange() { return preferredMinRange; }
        public double maxRange() { return preferredMaxRange; }
        public boolean prefersAerial() { return aerialPreference; }
        public boolean prefersStableAim() { return stableAimPreference; }
        public boolean isOpener() { return opener; }
        public boolean isPayoff() { return payoff; }
        public boolean canUseWhileRetreating() { return sensibleWhileRetreating; }
    }

    /**
     * Holds a preferred range that is not yet bounded; apply fits it into the hard range of a
     * particular spec.
     */
    private record Template(
        Role role, double preferredMinRange, double preferredMaxRange,
        boolean aerialPreference, boolean stableAimPreference,
        boolean opener, boolean payoff, boolean sensibleWhileRetreating
    ) {
        /**
         * The preferred max is clamped with the already-clamped preferred min as its lower bound,
         * so min ≤ max always holds. For example, SUSTAINED (5..36) with a spec range of 0..20
         * gives 5..20. With a spec range of 0..3 it gives 3..3.
         */
        Profile apply(MobAbilitySpec spec) {
            double hardMin = finiteNonNegative(spec.minRange());
            double hardMax = Math.max(hardMin, finiteNonNegative(spec.maxRange()));
            double preferredMin = clamp(preferredMinRange, hardMin, hardMax);
            double preferredMax = clamp(preferredMaxRange, preferredMin, hardMax);
            return new Profile(role, preferredMin, preferredMax, aerialPreference,
                stableAimPreference, opener, payoff, sensibleWhileRetreating);
        }

        /**
         * Returns a new Template, so the shared constants are never changed.
         */
        Template withAerialPreference(boolean aerial) {
            return new Template(role, preferredMinRange, preferredMaxRange, aerial,
                stableAimPreference, opener, payoff, sensibleWhileRetreating);
        }
    }

    /**
     * Arguments are in the order role, min, max, aerial, stableAim, opener, payoff, retreating.
     * The AERIAL_ variants have the aerial flag set and use ranges that differ from their ground
     * versions.
     */
    private static final Template PRESSURE = template(Role.PRESSURE, 2.0, 18.0, false, false, true, false, true);
    private static final Template AERIAL_PRESSURE = template(Role.PRESSURE, 4.0, 24.0, true, false, true, false, true);
    private static final Template SUSTAINED = template(Role.SUSTAINED, 5.0, 36.0, false, true, true, false, true);
    private static final Template AERIAL_SUSTAINED = template(Role.SUSTAINED, 6.0, 40.0, true, true, true, false, true);
    private static final Template HEAVY = template(Role.HEAVY, 4.0, 40.0, false, true, false, true, true);
    private static final Template AERIAL_HEAVY = template(Role.HEAVY, 4.0, 48.0, true, true, false, true, false);
    private static final Template CLOSE_AOE = template(Role.CLOSE_AOE, 0.0, 7.0, false, false, false, true, false);
    private static final Template CONTROL = template(Role.CONTROL, 1.5, 10.0, false, true, true, false, false);
    private static final Template MOBILITY = template(Role.MOBILITY, 3.0, 24.0, false, false, true, false, true);
    private static final Template AERIAL_MOBILITY = template(Role.MOBILITY, 8.0, 40.0, true, false, true, false, true);
    private static final Template DEFENSE = template(Role.DEFENSE, 0.0, 16.0, false, false, false, false, true);
    private static final Template RECOVERY = template(Role.RECOVERY, 0.0, 16.0, false, false, false, false, true);
    private static final Template FIELD = template(Role.FIELD, 0.0, 32.0, false, false, true, false, true);
    private static final Template STATE = template(Role.STATE, 0.0, 16.0, false, false, false, false, true);

    /**
     * Static fields initialize in the order they appear, so this must stay below the template
     * constants that explicitProfiles reads. Otherwise those constants would still be null when
     * the map is built.
     */
    private static final Map<String, Template> EXPLICIT_PROFILES = explicitProfiles();
    private static final Set<String> EXPLICIT_ABILITY_IDS = Collections.unmodifiableSet(EXPLICIT_PROFILES.keySet());
    /**
     * Returned for a null spec. Its ranges are zero and every flag is false, so a retreating
     * caller gets 0.25 from retreatModifier and 0.80 for each needed flag from comboModifier.
     */
    private static final Profile NULL_PROFILE = new Profile(Role.PRESSURE, 0.0, 0.0, false, false, false, false, false);

    private MobAbilityTactics() {}

    /**
     * An explicit table entry takes priority over the derived fallback. Either way the template
     * goes through apply, so the preferred range always lies within the spec's hard range. A new
     * Profile is built on each call.
     */
    public static Profile profile(MobAbilitySpec spec) {
        if (spec == null) return NULL_PROFILE;
        Template template = EXPLICIT_PROFILES.get(spec.id().method_12832());
        return (template != null ? template : fallback(spec)).apply(spec);
    }

    public static boolean isExplicitlyClassified(MobAbilitySpec spec) {
        // Uses the same key as profile, so this returns true exactly when profile would use the
        // table.
        return spec != null && EXPLICIT_PROFILES.containsKey(spec.id().method_12832());
    }

    /**
     * Iteration follows the order of insertion in explicitProfiles, because the backing map is a
     * LinkedHashMap. The returned set cannot be modified.
     */
    public static Set<String> explicitlyClassifiedAbilityIds() { return EXPLICIT_ABILITY_IDS; }

    /** 1.0 inside the ideal band, 0.0 outside hard bounds, linear between. */
    public static double rangeFit(MobAbilitySpec spec, double distance) {
        if (spec == null || !Double.isFinite(distance)) return 0.0;
        // The hard bounds are computed the same way apply computes them, so the preferred band
        // from profile always lies inside them.
        double hardMin = finiteNonNegative(spec.minRange());
        double hardMax = Math.max(hardMin, finiteNonNegative(spec.maxRange()));
        if (distance < hardMin || distance > hardMax) return 0.0;
        Profile profile = profile(spec);
        // Both ends are inclusive, so a distance equal to either preferred bound scores 1.0.
        if (distance >= profile.preferredMinRange() && distance <= profile.preferredMaxRange()) return 1.0;
        if (distance < profile.preferredMinRange()) {
            double span = profile.preferredMinRange() - hardMin;
            // Rises linearly from hardMin to the preferred min. For example, with hardMin 0 and
            // preferred min 5, a distance of 2 gives 0.4. A span that is near zero returns 1.0
            // instead of dividing.
            return span <= 1.0e-9 ? 1.0 : clampUnit((distance - hardMin) / span);
        }
        double span = hardMax - profile.preferredMaxRange();
        // Falls linearly from the preferred max to hardMax. For example, with preferred max 16 and
        // hardMax 20, a distance of 18 gives (20−18)/4 = 0.5.
        return span <= 1.0e-9 ? 1.0 : clampUnit((hardMax - distance) / span);
    }

    /** Alias for rangeFit. */
    public static double rangePreference(MobAbilitySpec spec, double distance) { return rangeFit(spec, distance); }

    /** Score multiplier for recent repeated uses: 1 / (1 + 0.25 * uses), with uses capped at 8. */
    public static double repetitionPenalty(int recentUses) {
        // Negative counts are treated as 0, and counts above 8 are capped. So 0 uses give 1.0, 4
        // uses give 0.5, and 8 or more give 1/3.
        int uses = Math.max(0, Math.min(8, recentUses));
        return 1.0 / (1.0 + uses * 0.25);
    }

    public static double retreatModifier(Profile profile, boolean retreating) {
        // When not retreating, or when the profile is null, the factor is neutral.
        if (!retreating || profile == null) return 1.0;
        return profile.sensibleWhileRetreating() ? 1.0 : 0.25;
    }

    public static double comboModifier(Profile profile, boolean openerNeeded, boolean payoffNeeded) {
        // Each needed flag multiplies the factor by 1.15 if the profile has it and by 0.80 if it
        // does not. Both needed and present gives 1.3225, both missing gives 0.64, and one of each
        // gives 0.92.
        if (profile == null) return 0.5;
        double modifier = 1.0;
        if (openerNeeded) modifier *= profile.opener() ? 1.15 : 0.80;
        if (payoffNeeded) modifier *= profile.payoff() ? 1.15 : 0.80;
        return modifier;
    }

    private static Map<String, Template> explicitProfiles() {
        // If an id were put twice, the later template would replace the earlier one while the id
        // kept its first position. The map is wrapped as unmodifiable before it is returned.
        Map<String, Template> profiles = new LinkedHashMap<>();
        put(profiles, MOBILITY, "black_noir_climb");
        put(profiles, CONTROL, "blood_tendril_lash", "blood_tendril_latch_rip");
        put(profiles, CLOSE_AOE, "blood_explosion_tap", "blood_explosion_charged");
        put(profiles, PRESSURE, "blood_shard_tap");
        put(profiles, SUSTAINED, "blood_shard_barrage", "blood_piercing_beam");
        put(profiles, CONTROL, "butcher_lash", "butcher_latch_rip", "love_sausage_lash", "love_sausage_latch_rip");
        put(profiles, PRESSURE, "firecracker_spark");
        put(profiles, SUSTAINED, "granite_standard", "granite_bullet_barrage", "granite_homing");
        put(profiles, PRESSURE, "granite_bullet_tap");
        put(profiles, HEAVY, "granite_charged");
        put(profiles, AERIAL_SUSTAINED, "homelander_laser");
        put(profiles, CLOSE_AOE, "homelander_ground_pound", "homelander_clap");
        put(profiles, MOBILITY, "hughie_directional_teleport", "hughie_random_teleport");
        put(profiles, DEFENSE, "intangibility_phase");
        put(profiles, AERIAL_MOBILITY, "jetstreak_flight");
        put(profiles, HEAVY, "kimiko_chest_blast");
        put(profiles, RECOVERY, "kimiko_regeneration");
        put(profiles, PRESSURE, "kimiko_radiation_tap");
        put(profiles, SUSTAINED, "kimiko_radiation_hold");
        put(profiles, STATE, "kimiko_downed");
        put(profiles, SUSTAINED, "lamplighter_flame_stream", "malchemical_toxic_breath");
        put(profiles, CONTROL, "termite_hunter", "little_cricket_hunter");
        put(profiles, CLOSE_AOE, "little_cricket_giant_stomp");
        put(profiles, MOBILITY, "termite_growth_ambush", "little_cricket_growth_ambush");
        put(profiles, PRESSURE, "father_quick");
        put(profiles, SUSTAINED, "father_held");
        put(profiles, HEAVY, "soldier_boy_chest_blast");
        put(profiles, CLOSE_AOE, "soldier_boy_ground_pound", "soldier_boy_clap");
        put(profiles, MOBILITY, "a_train_supersprint");
        put(profiles, CLOSE_AOE, "a_train_clap");
        put(profiles, FIELD, "a_train_sandevistan");
        put(profiles, AERIAL_HEAVY, "starlight_charged");
        put(profiles, PRESSURE, "starlight_tap");
        put(profiles, RECOVERY, "starlight_absorb");
        put(profiles, AERIAL_PRESSURE, "stormfront_tap");
        put(profiles, HEAVY, "stormfront_charged");
        put(profiles, SUSTAINED, "stormfront_hold");
        put(profiles, FIELD, "stormfront_invoke_rain");
        put(profiles, MOBILITY, "maeve_lunge");
        put(profiles, CLOSE_AOE, "maeve_ground_pound", "maeve_clap");
        put(profiles, STATE, "translucent_invisibility");
        return Collections.unmodifiableMap(profiles);
    }

    private static void put(Map<String, Template> profiles, Template template, String... ids) {
        // Every id in one call shares the same Template instance, which is safe because records
        // are immutable.
        for (String id : ids) profiles.put(id, template);
    }

    /**
     * The checks run in order and the first match wins. For example, a spec that can fly and has a
     * SUSTAINED cooldown becomes MOBILITY, because flight is tested first. Any spec that matches
     * no check becomes PRESSURE.
     */
    private static Template fallback(MobAbilitySpec spec) {
        MobAbilitySpec.CooldownClass cooldown = spec.cooldownClass();
        Role role;
        if (spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE
            || cooldown == MobAbilitySpec.CooldownClass.MOBILITY) role = Role.MOBILITY;
        else if (spec.sustained() || cooldown == MobAbilitySpec.CooldownClass.SUSTAINED) role = Role.SUSTAINED;
        else if (cooldown == MobAbilitySpec.CooldownClass.CLOSE_AOE) role = Role.CLOSE_AOE;
        else if (cooldown == MobAbilitySpec.CooldownClass.FIELD) role = Role.FIELD;
        else if (spec.weightClass() == MobAbilitySpec.WeightClass.CHARGED
            || cooldown == MobAbilitySpec.CooldownClass.CHARGED
            || cooldown == MobAbilitySpec.CooldownClass.ULTIMATE) role = Role.HEAVY;
        else role = Role.PRESSURE;

        Template result = roleTemplate(role);
        // Every template that roleTemplate returns has aerialPreference false, so the aerial flag
        // here comes only from the spec. The ranges stay those of the ground template, not the
        // AERIAL_ variants.
        boolean aerial = result.aerialPreference()
            || spec.airbornePolicy() == MobAbilitySpec.AirbornePolicy.AIRBORNE_ONLY
            || spec.flightCapability() != MobAbilitySpec.FlightCapability.NONE;
        return result.withAerialPreference(aerial);
    }

    private static Template roleTemplate(Role role) {
        // The switch covers every Role, so adding a Role requires a case here. MELEE builds a new
        // template on each call, while every other role returns its shared constant.
        return switch (role) {
            case MELEE -> template(Role.MELEE, 0.0, 4.0, false, false, false, true, false);
            case PRESSURE -> PRESSURE;
            case SUSTAINED -> SUSTAINED;
            case HEAVY -> HEAVY;
            case CLOSE_AOE -> CLOSE_AOE;
            case CONTROL -> CONTROL;
            case MOBILITY -> MOBILITY;
            case DEFENSE -> DEFENSE;
            case RECOVERY -> RECOVERY;
            case FIELD -> FIELD;
            case STATE -> STATE;
        };
    }

    private static Template template(Role role, double min, double max, boolean aerial, boolean stableAim,
                                     boolean opener, boolean payoff, boolean retreating) {
        return new Template(role, min, max, aerial, stableAim, opener, payoff, retreating);
    }

    private static double clamp(double value, double min, double max) {
        // A non-finite value falls back to min. If min exceeded max, Math.max would return min.
        // The callers in this class pass min ≤ max.
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }
    private static double clampUnit(double value) { return clamp(value, 0.0, 1.0); }
    private static double finiteNonNegative(double value) {
        // NaN, infinities and negative values all become 0, which makes a missing or broken range
        // collapse to zero.
        return Double.isFinite(value) && value >= 0.0 ? value : 0.0;
    }
}
