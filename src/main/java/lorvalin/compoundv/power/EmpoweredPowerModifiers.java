/*
 * Applies Compound V-only adjustments to a power's numbers and on/off traits, only while
 * EmpoweredManager reports the entity as empowered. The effective, effectiveTicks and
 * effectiveLevel methods take a Numeric key and a normal value, and hasTrait takes a Trait. Each
 * resolves the entity's active power, canonicalizes its id through PowerRegistry and looks up a
 * Profile in the static PROFILES table. A Profile maps Numeric keys to operations that multiply or
 * replace the normal value, and Trait keys to boolean suppliers. Every supplier reads its config
 * through current() each time it runs, not when the table is built.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blacknoir.BlackNoirConfig;
import lorvalin.compoundv.blindspot.BlindspotConfig;
import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.butcher.ButcherConfig;
import lorvalin.compoundv.deep.DeepConfig;
import lorvalin.compoundv.firecracker.FirecrackerConfig;
import lorvalin.compoundv.goldenboy.GoldenBoyConfig;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.harper.HarperConfig;
import lorvalin.compoundv.hughie.HughieConfig;
import lorvalin.compoundv.intangibility.IntangibilityConfig;
import lorvalin.compoundv.jetstreak.JetstreakConfig;
import lorvalin.compoundv.kimiko.KimikoConfig;
import lorvalin.compoundv.lamplighter.LamplighterConfig;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.littlecricket.LittleCricketConfig;
import lorvalin.compoundv.lovesausage.LoveSausageConfig;
import lorvalin.compoundv.malchemical.MalchemicalConfig;
import lorvalin.compoundv.naqib.NaqibConfig;
import lorvalin.compoundv.necromancer.NecromancerConfig;
import lorvalin.compoundv.ohfather.FatherSpeechConfig;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.shifter.ShifterConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.translucent.TranslucentConfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Single, table-driven application for Compound V-only changes to each power. */
public final class EmpoweredPowerModifiers {
    /**
     * Keys for numeric adjustments. A key changes a value only if the active power's own profile
     * registers an operation for it, since no other profile is consulted.
     */
    public enum Numeric {
        MAEVE_LUNGE_SPEED_MULTIPLIER, GRANITE_OVERHEAT_GAIN_MULTIPLIER,
        HARPER_COPY_DURATION_MULTIPLIER, HUGHIE_DIRECTIONAL_RANGE,
        HUGHIE_TARGETED_RANGE, LASER_MAXIMUM_INTENSITY_LEVEL,
        A_TRAIN_MAXIMUM_SPEED_LEVEL, GOLDEN_BOY_FLIGHT_TIER,
        BUTCHER_MAXIMUM_TENTACLES, BUTCHER_TENTACLE_HEALTH_MULTIPLIER,
        LOVE_SAUSAGE_TENTACLE_HEALTH_MULTIPLIER, LOVE_SAUSAGE_RANGE_MULTIPLIER,
        TERMITE_MINIMUM_SCALE,
        LITTLE_CRICKET_MINIMUM_SCALE, LITTLE_CRICKET_MAXIMUM_SCALE,
        STARLIGHT_SUNLIGHT_ENERGY_PER_SECOND,
        LAMPLIGHTER_FIRE_SOURCE_RANGE_MULTIPLIER, LAMPLIGHTER_STREAM_RANGE_MULTIPLIER,
        MALCHEMICAL_BREATH_SPEED_MULTIPLIER, MALCHEMICAL_BREATH_RANGE_MULTIPLIER,
        SHIFTER_DISGUISE_DRAIN_MULTIPLIER, NAQIB_CHARGE_TIME_MULTIPLIER,
        BLACK_NOIR_BLOCK_CAPACITY_MULTIPLIER, BLOOD_SHARD_CREATION_SPEED_MULTIPLIER
    }

    /**
     * Keys for boolean adjustments answered by hasTrait. INSTANT_MAXIMUM_FLIGHT_SPEED is
     * registered by both the bombsight and jetstreak profiles, each with its own config flag.
     */
    public enum Trait {
        MAEVE_LUNGE_NO_COOLDOWN, A_TRAIN_REENTRY, A_TRAIN_FIRE_IMMUNITY,
        INSTANT_MAXIMUM_FLIGHT_SPEED, SOLDIER_BOY_FREE_CHEST_BLAST_AIM,
        INTANGIBILITY_VANILLA_FLIGHT, BLACK_NOIR_QUIET_ATTACKS,
        TRANSLUCENT_NORMAL_VISION, BLINDSPOT_NORMAL_VISION,
        DEEP_SUPPRESS_BAD_OMEN, KIMIKO_AUTOMATIC_REGENERATION,
        OH_FATHER_OMNIDIRECTIONAL_WAVES, STORMFRONT_LIVING_CHAINS,
        NECROMANCER_POWERED_SUMMONS, FIRECRACKER_IGNITE_ENTITIES,
        FIRECRACKER_MELEE_FIRE_ASPECT
    }

    /**
     * Keyed by canonical power id, because lookups canonicalize the active power's id first, so an
     * id not in that form here would never match. Map.ofEntries makes the table immutable and
     * throws during class initialization on a duplicate key or a null, so each id may appear only
     * once. The three laser ids each call laserIntensityProfile and get separate but identical
     * profiles. For a_train, a config percent of 75 becomes 7.5, which effectiveLevel would round
     * to 8.
     */
    private static final Map<class_2960, Profile> PROFILES = Map.ofEntries(
        Map.entry(TheBoysMod.id("queen_maeve"), Profile.builder()
            .multiply(Numeric.MAEVE_LUNGE_SPEED_MULTIPLIER, () -> SuperStrengthConfig.current().empoweredLungeSpeedMultiplier)
            .trait(Trait.MAEVE_LUNGE_NO_COOLDOWN, () -> SuperStrengthConfig.current().empoweredLungeNoCooldown).build()),
        Map.entry(TheBoysMod.id("granite_blast"), Profile.builder()
            .multiply(Numeric.GRANITE_OVERHEAT_GAIN_MULTIPLIER, () -> GraniteBlastConfig.current().empoweredOverheatGainMultiplier).build()),
        Map.entry(TheBoysMod.id("harper"), Profile.builder()
            .multiply(Numeric.HARPER_COPY_DURATION_MULTIPLIER, () -> HarperConfig.current().empoweredCopyDurationMultiplier).build()),
        Map.entry(TheBoysMod.id("hughie"), Profile.builder()
            .replace(Numeric.HUGHIE_DIRECTIONAL_RANGE, () -> HughieConfig.current().empoweredTeleportRange)
            .replace(Numeric.HUGHIE_TARGETED_RANGE, () -> HughieConfig.current().empoweredTargetedTeleportRange).build()),
        Map.entry(TheBoysMod.id("homelander"), laserIntensityProfile()),
        Map.entry(TheBoysMod.id("heat_vision"), laserIntensityProfile()),
        Map.entry(TheBoysMod.id("sixseven"), laserIntensityProfile()),
        Map.entry(TheBoysMod.id("a_train"), Profile.builder()
            .replace(Numeric.A_TRAIN_MAXIMUM_SPEED_LEVEL, () -> SuperSpeedConfig.current().empoweredMaximumSpeedPercent / 10.0D)
            .trait(Trait.A_TRAIN_REENTRY, () -> SuperSpeedConfig.current().empoweredReentryEffects)
            .trait(Trait.A_TRAIN_FIRE_IMMUNITY, () -> SuperSpeedConfig.current().empoweredFireImmunity).build()),
        Map.entry(TheBoysMod.id("bombsight"), Profile.builder()
            .trait(Trait.INSTANT_MAXIMUM_FLIGHT_SPEED, () -> LaserConfig.current().empoweredBombsightInstantMaximumFlightSpeed).build()),
        Map.entry(TheBoysMod.id("jetstreak"), Profile.builder()
            .trait(Trait.INSTANT_MAXIMUM_FLIGHT_SPEED, () -> JetstreakConfig.current().empoweredInstantMaximumFlightSpeed).build()),
        Map.entry(TheBoysMod.id("golden_boy"), Profile.builder()
            .replace(Numeric.GOLDEN_BOY_FLIGHT_TIER, () -> GoldenBoyConfig.current().empoweredFlightTier).build()),
        Map.entry(TheBoysMod.id("soldier_boy"), Profile.builder()
            .trait(Trait.SOLDIER_BOY_FREE_CHEST_BLAST_AIM, () -> SoldierBoyConfig.current().empoweredFreeChestBlastAim).build()),
        Map.entry(TheBoysMod.id("butcher"), Profile.builder()
            .replace(Numeric.BUTCHER_MAXIMUM_TENTACLES, () -> ButcherConfig.current().empoweredMaximumTentacles)
            .multiply(Numeric.BUTCHER_TENTACLE_HEALTH_MULTIPLIER, () -> ButcherConfig.current().empoweredTentacleHealthMultiplier).build()),
        Map.entry(TheBoysMod.id("love_sausage"), Profile.builder()
            .multiply(Numeric.LOVE_SAUSAGE_TENTACLE_HEALTH_MULTIPLIER, () -> LoveSausageConfig.current().empoweredTentacleHealthMultiplier)
            .multiply(Numeric.LOVE_SAUSAGE_RANGE_MULTIPLIER, () -> LoveSausageConfig.current().empoweredTentacleRangeMultiplier).build()),
        Map.entry(TheBoysMod.id("termite"), Profile.builder()
            .replace(Numeric.TERMITE_MINIMUM_SCALE, () -> TermiteConfig.current().empoweredMinimumScale).build()),
        Map.entry(TheBoysMod.id("little_cricket"), Profile.builder()
            .replace(Numeric.LITTLE_CRICKET_MINIMUM_SCALE, () -> LittleCricketConfig.current().empoweredMinimumScale)
            .replace(Numeric.LITTLE_CRICKET_MAXIMUM_SCALE, () -> LittleCricketConfig.current().empoweredMaximumScale).build()),
        Map.entry(TheBoysMod.id("starlight"), Profile.builder()
            .replace(Numeric.STARLIGHT_SUNLIGHT_ENERGY_PER_SECOND, () -> StarlightConfig.current().empoweredSunlightEnergyPerSecond).build()),
        Map.entry(TheBoysMod.id("intangibility"), Profile.builder()
            .trait(Trait.INTANGIBILITY_VANILLA_FLIGHT, () -> IntangibilityConfig.current().empoweredVanillaFlight).build()),
        Map.entry(TheBoysMod.id("lamplighter"), Profile.builder()
            .multiply(Numeric.LAMPLIGHTER_FIRE_SOURCE_RANGE_MULTIPLIER, () -> LamplighterConfig.current().empoweredFireSourceRangeMultiplier)
            .multiply(Numeric.LAMPLIGHTER_STREAM_RANGE_MULTIPLIER, () -> LamplighterConfig.current().empoweredStreamRangeMultiplier).build()),
        Map.entry(TheBoysMod.id("malchemical"), Profile.builder()
            .multiply(Numeric.MALCHEMICAL_BREATH_SPEED_MULTIPLIER, () -> MalchemicalConfig.current().empoweredToxicBreathSpeedMultiplier)
            .multiply(Numeric.MALCHEMICAL_BREATH_RANGE_MULTIPLIER, () -> MalchemicalConfig.current().empoweredToxicBreathRangeMultiplier).build()),
        Map.entry(TheBoysMod.id("the_shifter"), Profile.builder()
            .multiply(Numeric.SHIFTER_DISGUISE_DRAIN_MULTIPLIER, () -> ShifterConfig.current().empoweredDisguiseDrainMultiplier).build()),
        Map.entry(TheBoysMod.id("naqib"), Profile.builder()
            .multiply(Numeric.NAQIB_CHARGE_TIME_MULTIPLIER, () -> NaqibConfig.current().empoweredChargeTimeMultiplier).build()),
        Map.entry(TheBoysMod.id("black_noir"), Profile.builder()
            .multiply(Numeric.BLACK_NOIR_BLOCK_CAPACITY_MULTIPLIER, () -> BlackNoirConfig.current().empoweredBlockCapacityMultiplier)
            .trait(Trait.BLACK_NOIR_QUIET_ATTACKS, () -> BlackNoirConfig.current().empoweredAttacksStayQuiet).build()),
        Map.entry(TheBoysMod.id("translucent"), Profile.builder()
            .trait(Trait.TRANSLUCENT_NORMAL_VISION, () -> TranslucentConfig.current().empoweredNormalVision).build()),
        Map.entry(TheBoysMod.id("blindspot"), Profile.builder()
            .trait(Trait.BLINDSPOT_NORMAL_VISION, () -> BlindspotConfig.current().empoweredNormalVision).build()),
        Map.entry(TheBoysMod.id("the_deep"), Profile.builder()
            .trait(Trait.DEEP_SUPPRESS_BAD_OMEN, () -> DeepConfig.current().empoweredSuppressBadOmen).build()),
        Map.entry(TheBoysMod.id("kimiko"), Profile.builder()
            .trait(Trait.KIMIKO_AUTOMATIC_REGENERATION, () -> KimikoConfig.current().empoweredAutomaticRegeneration).build()),
        Map.entry(TheBoysMod.id("oh_father"), Profile.builder()
            .trait(Trait.OH_FATHER_OMNIDIRECTIONAL_WAVES, () -> FatherSpeechConfig.current().empoweredOmnidirectionalWaves).build()),
        Map.entry(TheBoysMod.id("stormfront"), Profile.builder()
            .trait(Trait.STORMFRONT_LIVING_CHAINS, () -> StormfrontConfig.current().empoweredLivingChains).build()),
        Map.entry(TheBoysMod.id("necromancer"), Profile.builder()
            .trait(Trait.NECROMANCER_POWERED_SUMMONS, () -> NecromancerConfig.current().empoweredPoweredSummons).build()),
        Map.entry(TheBoysMod.id("blood_manipulation"), Profile.builder()
            .multiply(Numeric.BLOOD_SHARD_CREATION_SPEED_MULTIPLIER, () -> BloodManipulationConfig.current().empoweredShardCreationSpeedMultiplier).build()),
        Map.entry(TheBoysMod.id("firecracker"), Profile.builder()
            .trait(Trait.FIRECRACKER_IGNITE_ENTITIES, () -> FirecrackerConfig.current().empoweredIgniteEntities)
            .trait(Trait.FIRECRACKER_MELEE_FIRE_ASPECT, () -> FirecrackerConfig.current().empoweredMeleeFireAspect).build())
    );

    private EmpoweredPowerModifiers() {}

    /**
     * Returns normalValue unchanged at the first missing link: the entity is not empowered, has no
     * active power, its canonical id has no profile, or the profile has no operation for this key.
     */
    public static double effective(class_1309 entity, Numeric modifier, double normalValue) {
        if (!EmpoweredManager.isEmpowered(entity)) return normalValue;
        Power power = activePower(entity);
        if (power == null) return normalValue;
        Profile profile = PROFILES.get(PowerRegistry.canonicalize(power.getId()));
        if (profile == null) return normalValue;
        DoubleUnaryOperator operation = profile.numeric.get(modifier);
        if (operation == null) return normalValue;
        double effective = operation.applyAsDouble(normalValue);
        // A NaN, infinite or negative result falls back to normal. For example, a multiplier of
        // 1.5 turns 20 into 30, while a multiplier of -1 gives -20 and the method returns 20.
        return Double.isFinite(effective) && effective >= 0.0D ? effective : normalValue;
    }

    /**
     * Rounds to the nearest whole tick and clamps to 0..Integer.MAX_VALUE before the cast, because
     * Math.round yields a long that could otherwise wrap. A negative normalTicks comes back
     * unchanged from effective and is clamped to 0 here. A replacement of 2.5 rounds to 3.
     */
    public static int effectiveTicks(class_1309 entity, Numeric modifier, int normalTicks) {
        double effective = effective(entity, modifier, normalTicks);
        return (int)Math.max(0L, Math.min(Integer.MAX_VALUE, Math.round(effective)));
    }

    /**
     * Same rounding as effectiveTicks but clamped to 0..255, so 7.5 becomes 8 and 300 becomes 255.
     */
    public static int effectiveLevel(class_1309 entity, Numeric modifier, int normalLevel) {
        double effective = effective(entity, modifier, normalLevel);
        return (int)Math.max(0L, Math.min(255L, Math.round(effective)));
    }

    /**
     * True only when every lookup succeeds and the registered supplier returns true at call time.
     * A non-empowered entity, a missing profile or an unregistered trait each yield false.
     */
    public static boolean hasTrait(class_1309 entity, Trait trait) {
        if (!EmpoweredManager.isEmpowered(entity)) return false;
        Power power = activePower(entity);
        if (power == null) return false;
        Profile profile = PROFILES.get(PowerRegistry.canonicalize(power.getId()));
        BooleanSupplier enabled = profile == null ? null : profile.traits.get(trait);
        return enabled != null && enabled.getAsBoolean();
    }

    /**
     * Chooses the power lookup by entity type: class_3222 goes through PowerManager.getActivePower
     * and class_1308 through MobPowerManager.getEffectivePower. Any other class_1309 gets null,
     * which sends both callers to their normal fallback.
     */
    private static Power activePower(class_1309 entity) {
        if (entity instanceof class_3222 player) return PowerManager.getActivePower(player);
        return entity instanceof class_1308 mob ? MobPowerManager.getEffectivePower(mob) : null;
    }

    /**
     * Builds a fresh Profile on each call. The percent is divided by 10, so 150 becomes an
     * intensity of 15.0 before any rounding by the caller.
     */
    private static Profile laserIntensityProfile() {
        return Profile.builder().replace(Numeric.LASER_MAXIMUM_INTENSITY_LEVEL,
            () -> LaserConfig.current().empoweredLaserIntensityPercent / 10.0D).build();
    }

    /**
     * Lookup for one power. The constructor copies the builder's maps, so later builder calls
     * cannot change a profile that is already built.
     */
    private static final class Profile {
        private final EnumMap<Numeric, DoubleUnaryOperator> numeric;
        private final EnumMap<Trait, BooleanSupplier> traits;

        private Profile(EnumMap<Numeric, DoubleUnaryOperator> numeric,
                        EnumMap<Trait, BooleanSupplier> traits) {
            this.numeric = new EnumMap<>(numeric);
            this.traits = new EnumMap<>(traits);
        }

        private static Builder builder() { return new Builder(); }

        private static final class Builder {
            /**
             * Registering the same key twice keeps only the last operation, since EnumMap.put
             * overwrites the earlier entry.
             */
            private final EnumMap<Numeric, DoubleUnaryOperator> numeric = new EnumMap<>(Numeric.class);
            private final EnumMap<Trait, BooleanSupplier> traits = new EnumMap<>(Trait.class);

            /**
             * The multiplier is read each time the operation runs, so the result uses whatever
             * value the supplier returns at query time.
             */
            private Builder multiply(Numeric modifier, DoubleSupplier multiplier) {
                numeric.put(modifier,
                    base -> base * multiplier.getAsDouble());
                return this;
            }

            /**
             * The normal value is ignored and the supplier's value is returned, so the result does
             * not depend on the power's base stat.
             */
            private Builder replace(Numeric modifier, DoubleSupplier value) {
                numeric.put(modifier,
                    ignored -> value.getAsDouble());
                return this;
            }

            private Builder trait(Trait trait, BooleanSupplier enabled) {
                traits.put(trait, enabled);
                return this;
            }

            /**
             * Safe to call more than once, since each call produces an independent copy.
             */
            private Profile build() { return new Profile(numeric, traits); }
        }
    }
}
