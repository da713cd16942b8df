/*
 * Gives mobs passive flight, in an ordinary or a storm variant. spec builds a MobAbilitySpec for
 * one variant and ties it to INSTANCE, whose ability-adapter methods all refuse: canStart is false
 * and tick aborts. The flight behaviour lives in the two MobFlightProfile instances returned by
 * profile. A profile allows flight only when the mob has exactly the matching flight passive,
 * charges energy per airborne phase, and broadcasts a visual mode through the storm or laser
 * networking. isPassiveSpec recognises these specs by the same two ids that spec uses.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

public final class PassiveMobFlightAdapter implements MobPowerAbilityAdapter {
    public static final PassiveMobFlightAdapter INSTANCE = new PassiveMobFlightAdapter();

    private PassiveMobFlightAdapter() {
    }

    public static MobAbilitySpec spec(Power recipientPower, boolean storm) {
        return new MobAbilitySpec(
                TheBoysMod.id(storm ? "mob/passive_storm_flight" : "mob/passive_flight"),
                recipientPower,
                TheBoysMod.id(storm ? "passive_storm_flight" : "passive_flight"),
                MobAbilitySpec.WeightClass.UTILITY,
                MobAbilitySpec.CooldownClass.MOBILITY,
                Integer.MAX_VALUE,
                0,
                0.0D,
                128.0D,
                MobAbilitySpec.AirbornePolicy.ANY,
                true, true, true, true,
                MobAbilitySpec.FlightCapability.POWERED,
                INSTANCE
        );
    }

    public static MobFlightProfile profile(boolean storm) {
        return storm ? STORM : ORDINARY;
    }

    /**
     * Matches by id only, so these strings must stay identical to the ones built in spec.
     */
    public static boolean isPassiveSpec(MobAbilitySpec spec) {
        return spec != null && (spec.id().equals(TheBoysMod.id("mob/passive_flight"))
                || spec.id().equals(TheBoysMod.id("mob/passive_storm_flight")));
    }

    private static final MobFlightProfile ORDINARY = new PassiveProfile(false);
    /**
     * Reads StormfrontConfig on every call, so config changes apply to flying mobs immediately;
     * all other behaviour is inherited from PassiveProfile.
     */
    private static final MobFlightProfile STORM = new PassiveProfile(true) {
        @Override
        public double hoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) {
            return StormfrontConfig.current().hoverHeight;
        }

        @Override
        public double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime runtime) {
            return StormfrontConfig.current().maximumFlightSpeed;
        }

        @Override
        public double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime runtime) {
            return StormfrontConfig.current().flightUpwardAcceleration;
        }
    };

    private static class PassiveProfile implements MobFlightProfile {
        /**
         * Chooses which flight passive must be present and which networking channel carries the
         * visuals.
         */
        private final boolean storm;

        private PassiveProfile(boolean storm) {
            this.storm = storm;
        }

        @Override
        public boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec spec) {
            if (caster == null || !caster.alive()) return false;
            boolean ordinary = PassiveAccess.hasRuntime(
                    caster.entity(),
                    PassiveRegistry.FLIGHT
            );
            boolean stormFlight = PassiveAccess.hasRuntime(
                    caster.entity(),
                    PassiveRegistry.STORM_FLIGHT
            );
            // Exactly one of the two passives must exist and it must match this profile's variant.
            // A mob with both gets no flight from either profile (1 + 1 = 2), and an ordinary
            // flyer is refused by the storm profile.
            return ((ordinary ? 1 : 0) + (stormFlight ? 1 : 0)) == 1 && storm == stormFlight;
        }

        @Override
        public boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
            if (caster == null) return false;
            // Landing and ground phases are free, as is a mob whose effective power has no energy
            // meter.
            if (phase == FlightPhase.LANDING
                    || phase == FlightPhase.GROUNDED
                    || phase == FlightPhase.GROUND_LOCKOUT) {
                return true;
            }
            class_1308 mob = caster.mob();
            Power power = MobPowerManager.getEffectivePower(mob);
            if (!MobResourceAccess.hasEnergyMeter(power)) return true;
            // Fast phases cost double: 0.2 per call for attack runs and sprints, 0.1 for every
            // other airborne phase. Unlimited energy skips the deduction entirely.
            double cost = phase == FlightPhase.ATTACK_RUN
                    || phase == FlightPhase.SPRINT ? 0.2D : 0.1D;
            return EnergyModifiers.hasUnlimitedEnergy(mob)
                    || MobResourceAccess.tryConsume(mob, power, cost);
        }

        @Override
        public boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime runtime, class_1309 target) {
            // Passive flyers never choose attack runs.
            return false;
        }

        @Override
        public void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {
            // Mode codes: 0 while climbing, 1 while hovering or landing, 2 in fast flight, 3 in a
            // dive. Any other phase sends -1, the same value clearFlightVisual uses.
            int mode = switch (phase) {
                case TAKEOFF, REBOUND, RISING -> 0;
                case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER, LANDING, HOVER -> 1;
                case ATTACK_RUN, SPRINT -> 2;
                case DIVE -> 3;
                default -> -1;
            };
            if (storm) {
                StormfrontNetworking.broadcastFlight(caster.entity(), mode);
            } else {
                LaserVisionNetworking.broadcastFlight(caster.entity(), mode);
            }
        }

        @Override
        public void clearFlightVisual(MobPowerCaster caster) {
            if (storm) {
                StormfrontNetworking.broadcastFlight(caster.entity(), -1);
            } else {
                LaserVisionNetworking.broadcastFlight(caster.entity(), -1);
            }
        }
    }

    /**
     * These adapter methods refuse to start, report inactive and abort on tick, so a passive
     * flight spec is never run as an ordinary ability.
     */
    @Override
    public boolean canStart(lorvalin.compoundv.power.caster.MobPowerCaster caster, MobAbilitySpec spec) { return false; }
    @Override
    public boolean start(lorvalin.compoundv.power.caster.MobPowerCaster caster, MobAbilitySpec spec, MobAbilityRuntime runtime) { return false; }
    @Override
    public MobPowerAbilityAdapter.TickResult tick(lorvalin.compoundv.power.caster.MobPowerCaster caster, MobAbilityRuntime runtime) { return MobPowerAbilityAdapter.TickResult.ABORTED; }
    @Override
    public void stop(lorvalin.compoundv.power.caster.MobPowerCaster caster, MobAbilityRuntime runtime, boolean aborted) { }
    @Override
    public boolean isActive(lorvalin.compoundv.power.caster.MobPowerCaster caster, MobAbilityRuntime runtime) { return false; }
}
