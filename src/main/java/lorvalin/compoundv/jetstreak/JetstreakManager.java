/*
 * Runs the Jetstreak flight power for both players and mobs. For players, a JetstreakState per
 * UUID sits in STATES. It is created lazily by state() and fed by setFlightInput. Each tick()
 * hands it to FlightManager together with FLIGHT_PROFILE, then recharges energy and syncs it to
 * the client. For mobs, MOB_FLIGHT_PROFILE supplies tuning values and hooks to the mob flight
 * controller, and energy lives in MobResourceAccess instead of JetstreakState. Both paths share
 * the slam radius and knockback constants, the damage type and the JetstreakNetworking visuals.
 */
package lorvalin.compoundv.jetstreak;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.flight.FlightPhase;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.flight.FlightState;
import lorvalin.compoundv.flight.FlightVisualMode;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.power.mob.MobAbilitySpec;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.power.mob.MobFlightProfile;
import lorvalin.compoundv.power.mob.MobFlightRuntime;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.power.type.SuperSpeedPower;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class JetstreakManager {

    /**
     * Idle recharge waits until at least this many ticks have passed since the last energy spend;
     * a spend at tick 100 allows recharge from tick 140.
     */
    private static final int ENERGY_RECHARGE_DELAY_TICKS = 40;
    /**
     * Energy needed to begin flying, checked by both the mob and player profiles; unlimited energy
     * bypasses it.
     */
    private static final double FLIGHT_MINIMUM_START_ENERGY = 10.0D;
    private static final int FLIGHT_SHOCKWAVE_INTERVAL_TICKS = 10;
    /**
     * Radius sent with every flight shockwave broadcast, for mobs and players alike.
     */
    private static final double FLIGHT_SHOCKWAVE_RADIUS = 6.8D;
    /**
     * Base slam radius, multiplied by the slam scale; a scale of 1.5 gives a 12-block radius.
     */
    private static final double LANDING_SLAM_RADIUS = 8.0D;
    /**
     * Multiplier on horizontal knockback; at 1.0 the push equals the unit direction times the
     * falloff terms.
     */
    private static final double LANDING_SLAM_KNOCKBACK = 1.0D;
    /**
     * Per-player flight state keyed by UUID; entries come from state() and are dropped by
     * stop(player, ...) and on disconnect.
     */
    private static final Map<UUID, JetstreakState> STATES = new ConcurrentHashMap<>();

    /**
     * Tuning and callbacks for mobs. Energy is read and spent through MobResourceAccess, not
     * JetstreakState.
     */
    private static final MobFlightProfile MOB_FLIGHT_PROFILE = new MobFlightProfile() {
        @Override
        public boolean canStartFlight(MobPowerCaster caster, MobAbilitySpec spec) {
            // Needs the power, the flight passive tied to Jetstreak, and either unlimited energy
            // or at least FLIGHT_MINIMUM_START_ENERGY in the mob's resource pool.
            return caster != null
                    && caster.has(ModPowers.JETSTREAK)
                    && PassiveAccess.hasForPower(caster.entity(), PassiveRegistry.FLIGHT, ModPowers.JETSTREAK)
                    && (EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                    || MobResourceAccess.get(caster.mob(), ModPowers.JETSTREAK) >= FLIGHT_MINIMUM_START_ENERGY);
        }

        @Override
        public double hoverHeight(MobPowerCaster caster, MobFlightRuntime runtime) {
            // Same hover height and upward acceleration (0.09) as the player FLIGHT_PROFILE.
            return 10.0D;
        }

        @Override
        public double maximumFlightSpeed(MobPowerCaster caster, MobFlightRuntime runtime) {
            return JetstreakConfig.current().flightSpeed;
        }

        @Override
        public double takeoffUpwardAcceleration(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 0.09D;
        }

        @Override
        public double preferredCombatRange(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 12.0D;
        }

        @Override
        public double preferredCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            // Preferred combat altitude 8 sits inside the 5 to 12 band returned by the next two
            // methods.
            return 8.0D;
        }

        @Override
        public double minimumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 5.0D;
        }

        @Override
        public double maximumCombatAltitude(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 12.0D;
        }

        @Override
        public int maximumSortieTicks(MobPowerCaster caster, MobFlightRuntime runtime) {
            // Sortie length in ticks returned to the controller.
            return 200;
        }

        @Override
        public double orbitSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 0.62D;
        }

        @Override
        public double strafeSpeedRatio(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 0.92D;
        }

        @Override
        public double contactPassStagingDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 12.0D;
        }

        @Override
        public double contactPassOvershootDistance(MobPowerCaster caster, MobFlightRuntime runtime) {
            return 9.0D;
        }

        @Override
        public boolean spendFlightEnergy(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase phase) {
            if (caster == null) {
                return false;
            }
            // Grounded, lockout and landing phases are free. Every other phase costs the
            // per-second rate divided by 20 each tick, so 30 per second would cost 1.5 per tick.
            double rawCost = phase == FlightPhase.GROUNDED || phase == FlightPhase.GROUND_LOCKOUT || phase == FlightPhase.LANDING
                    ? 0.0D
                    : JetstreakConfig.current().flightEnergyPerSecond / 20.0D;
            // The cost is adjusted by MobVSystemManager before consumption, and the result of
            // tryConsume tells the controller whether flight may continue.
            return MobResourceAccess.tryConsume(caster.mob(), ModPowers.JETSTREAK, MobVSystemManager.adjustResourceCost(caster.mob(), rawCost));
        }

        @Override
        public boolean shouldUseAttackRun(MobPowerCaster caster, MobFlightRuntime runtime, net.minecraft.class_1309 target) {
            // Any non-null target passing method_5805 gets an attack run.
            return target != null && target.method_5805();
        }

        @Override
        public boolean shouldDive(MobPowerCaster caster, MobFlightRuntime runtime, net.minecraft.class_1309 target) {
            // Mobs never choose the dive phase here.
            return false;
        }

        @Override
        public void onFlightTick(MobPowerCaster caster, MobFlightRuntime runtime) {
            if (caster == null || runtime == null) {
                return;
            }
            net.minecraft.class_1308 mob = caster.mob();
            // Pulses on world ticks divisible by 10, not on a per-mob counter, so every Jetstreak
            // mob in attack run or dive pulses on the same ticks.
            if ((runtime.phase() == FlightPhase.ATTACK_RUN || runtime.phase() == FlightPhase.DIVE)
                    && mob.method_37908().method_8510() % 10L == 0L) {
                // Shockwave origin is raised by 0.55 times method_17682 above the mob's position,
                // as in the player emitFlightShockwave.
                net.minecraft.class_243 center = mob.method_19538().method_1031(0.0D, mob.method_17682() * 0.55D, 0.0D);
                JetstreakNetworking.broadcastFlightShockwave((net.minecraft.class_3218) mob.method_37908(), center,
                        caster.aimDirection().method_22882(), FLIGHT_SHOCKWAVE_RADIUS);
            }
        }

        @Override
        public boolean onFlightContact(MobPowerCaster caster, MobFlightRuntime runtime, net.minecraft.class_1309 target, FlightPhase phase) {
            // Contact hurts only during attack runs and dives; returning false elsewhere reports
            // that no impact was applied.
            if (phase != FlightPhase.ATTACK_RUN && phase != FlightPhase.DIVE) {
                return false;
            }
            return performMobFlightImpact(caster, target);
        }

        @Override
        public void broadcastFlightVisual(MobPowerCaster caster, FlightPhase phase) {
            if (caster == null) {
                return;
            }
            // Same encoding as the player broadcastFlightMode: 0 for rising, 1 for hover, 2 for
            // fast flight and 3 for dive. Phases not listed map to -1, the same value
            // clearFlightVisual sends.
            int mode = switch (phase) {
                case TAKEOFF, REBOUND, RISING -> 0;
                case PREP_HOVER, ATTACK_HOVER, IDLE_HOVER, LANDING, HOVER -> 1;
                case ATTACK_RUN, SPRINT -> 2;
                case DIVE -> 3;
                default -> -1;
            };
            JetstreakNetworking.broadcastFlight(caster.entity(), mode);
        }

        @Override
        public void clearFlightVisual(MobPowerCaster caster) {
            if (caster != null) {
                JetstreakNetworking.broadcastFlight(caster.entity(), -1);
            }
        }

        @Override
        public void onPhaseChanged(MobPowerCaster caster, MobFlightRuntime runtime, FlightPhase previous, FlightPhase next) {
            // A landing slam is considered only on the transition into GROUND_LOCKOUT.
            if (next != FlightPhase.GROUND_LOCKOUT || caster == null || runtime == null) {
                return;
            }
            // Fall distance is peakY minus the current method_23318, floored at 0. A peak of 80
            // and a landing at 70 gives 10, which clears the 6-block threshold, and FlightManager
            // turns it into a slam scale.
            double fallDistance = Math.max(0.0D, runtime.peakY() - caster.entity().method_23318());
            if (fallDistance >= 6.0D) {
                performMobLandingSlam(caster, caster.entity().method_19538(), FlightManager.slamScaleForDistance(fallDistance), true);
            }
        }
    };

    private JetstreakManager() {
    }

    public static void register() {
        // Clears flight without grace when a player leaves, so no STATES entry outlives the
        // connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            stop(handler.field_14140, false);
            STATES.remove(handler.field_14140.method_5667());
        });
    }

    public static void onGranted(class_3222 player) {
        JetstreakState state = state(player);
        // Granting the power fills energy to the configured maximum and pushes it to the client at
        // once.
        state.energy = JetstreakConfig.current().maximumEnergy;
        sendEnergy(player, state);
    }

    public static void setFlightInput(class_3222 player, boolean jump, boolean sneak, boolean sprint, boolean sprintHeld,
                                      boolean forward, boolean jumpStartedOnGround) {
        // Input from players lacking the power or the flight passive is dropped before any state
        // is created.
        if (!PowerAbilityAccess.has(player, ModPowers.JETSTREAK)
                || !PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.JETSTREAK)) {
            return;
        }
        JetstreakState state = state(player);
        // A press counts only on the false-to-true edge. currentJumpStartedOnGround is latched at
        // that moment, kept while jump stays held, and cleared on release.
        boolean jumpPressed = jump && !state.jump;
        if (jumpPressed) {
            state.currentJumpStartedOnGround = jumpStartedOnGround;
        } else if (!jump) {
            state.currentJumpStartedOnGround = false;
        }
        state.jump = jump;
        state.sneak = sneak;
        state.sprint = sprint;
        state.sprintHeld = sprintHeld;
        state.forward = forward;
    }

    public static void recoverFlightAfterTeleport(class_3222 player) {
        // Uses get instead of state() so a teleport never creates an entry for a player who has
        // none.
        JetstreakState state = STATES.get(player.method_5667());
        if (state != null) {
            FlightManager.recoverAfterTeleport(player, state, FLIGHT_PROFILE, true);
        }
    }

    public static void tick(class_3222 player) {
        // A dead player, or one without the power or passive, is stopped on every such tick. That
        // also resends zero energy to them.
        if (!player.method_5805() || !PowerAbilityAccess.has(player, ModPowers.JETSTREAK)
                || !PassiveAccess.hasForPower(player, PassiveRegistry.FLIGHT, ModPowers.JETSTREAK)) {
            stop(player, false);
            return;
        }
        JetstreakState state = state(player);
        // Order matters: the flight tick may spend energy and set spentEnergyThisTick, tickEnergy
        // reads and then clears that flag, and only then is the final value sent.
        FlightManager.tickVanillaFlight(player, state, FLIGHT_PROFILE);
        tickEnergy(player, state);
        sendEnergy(player, state);
    }

    /**
     * Resets vanilla flight, with or without landing grace, discards the state so energy restarts
     * at maximum next time, and shows an empty bar.
     */
    public static void stop(class_3222 player, boolean grantGrace) {
        JetstreakState state = STATES.get(player.method_5667());
        if (state != null) {
            FlightManager.resetManagedVanillaFlight(player, state, FLIGHT_PROFILE, grantGrace);
        }
        STATES.remove(player.method_5667());
        JetstreakNetworking.sendEnergy(player, 0.0F, (float) JetstreakConfig.current().maximumEnergy);
    }

    /**
     * Keeps the state and its energy but clears every held input, so the next tick does not pick
     * up flight again from stale keys. The reset always grants grace.
     */
    public static void interruptFlight(class_3222 player) {
        JetstreakState state = STATES.get(player.method_5667());
        if (state == null) {
            return;
        }
        state.jump = false;
        state.currentJumpStartedOnGround = false;
        state.sneak = false;
        state.sprint = false;
        state.sprintHeld = false;
        state.forward = false;
        FlightManager.resetManagedVanillaFlight(player, state, FLIGHT_PROFILE, true);
    }

    /**
     * Immune while FlightManager reports a flight state, or until the world tick passes
     * fallDamageImmuneUntil; a player without a state entry is never immune here.
     */
    public static boolean isFallDamageImmune(class_1657 player) {
        JetstreakState state = STATES.get(player.method_5667());
        return state != null && PowerAbilityAccess.has(player, ModPowers.JETSTREAK)
                && (FlightManager.isInFlightState(state) || player.method_37908().method_8510() <= state.fallDamageImmuneUntil);
    }

    /**
     * True only while the shared flight state has flattened the hitbox and the player still holds
     * the power.
     */
    public static boolean usesJetstreakFlightHitbox(class_1657 player) {
        JetstreakState state = STATES.get(player.method_5667());
        return state != null && state.flightHitboxFlattened && PowerAbilityAccess.has(player, ModPowers.JETSTREAK);
    }

    public static MobFlightProfile mobFlightProfile() {
        return MOB_FLIGHT_PROFILE;
    }

    /**
     * Start check for mob casters only: the entity must be a class_1308, alive, hold the power and
     * have enough energy unless it is unlimited.
     */
    public static boolean canStart(PowerCaster caster) {
        return caster != null
                && caster.entity() instanceof net.minecraft.class_1308
                && caster.alive()
                && caster.has(ModPowers.JETSTREAK)
                && (EnergyModifiers.hasUnlimitedEnergy(caster.entity())
                || MobResourceAccess.get((net.minecraft.class_1308) caster.entity(), ModPowers.JETSTREAK) >= FLIGHT_MINIMUM_START_ENERGY);
    }

    public static boolean start(PowerCaster caster) {
        if (!canStart(caster)) {
            return false;
        }
        // Sets up the mob's resource pool only after canStart passed.
        MobResourceAccess.initialize((net.minecraft.class_1308) caster.entity(), ModPowers.JETSTREAK);
        return true;
    }

    /**
     * Returns true while the controller has a runtime for the mob and it is not ground locked;
     * false tells the caller the ability has ended.
     */
    public static boolean tick(PowerCaster caster) {
        if (caster == null || !(caster.entity() instanceof net.minecraft.class_1308 mob) || !caster.alive()) {
            return false;
        }
        MobFlightRuntime runtime = MobFlightController.runtime(mob);
        return runtime != null && !MobFlightController.isGroundLocked(mob);
    }

    /**
     * Active means only that the controller holds a flight runtime for the mob.
     */
    public static boolean isActive(PowerCaster caster) {
        return caster != null
                && caster.entity() instanceof net.minecraft.class_1308 mob
                && MobFlightController.runtime(mob) != null;
    }

    public static void stop(PowerCaster caster) {
        if (caster != null && caster.entity() instanceof net.minecraft.class_1308 mob) {
            MobFlightController.cleanup(mob);
        }
    }

    /**
     * Ignores null or dead targets and the caster itself. The return value is the damage call's
     * result, not whether knockback happened.
     */
    public static boolean performMobFlightImpact(MobPowerCaster caster, net.minecraft.class_1309 target) {
        if (caster == null || target == null || !target.method_5805() || target == caster.entity()) {
            return false;
        }
        net.minecraft.class_1308 mob = caster.mob();
        net.minecraft.class_3218 world = (net.minecraft.class_3218) mob.method_37908();
        net.minecraft.class_243 offset = target.method_19538().method_1020(mob.method_19538());
        // Pushes along the normalized full 3D offset. When the two positions nearly coincide
        // (squared length under 1e-5), it falls back to the aim direction.
        net.minecraft.class_243 push = offset.method_1027() < 0.00001D ? caster.aimDirection() : offset.method_1029();
        target.field_6008 = 0;
        boolean damageApplied = target.method_5643(
                ModDamageTypes.source(world, ModDamageTypes.JETSTREAK_FLIGHT_SLAM, mob),
                (float) JetstreakConfig.current().flightSlamDamage);
        // Only the x and z parts of the push are applied, with a fixed 0.25 upward. A target
        // straight above or below the mob therefore gets almost no sideways push.
        target.method_5762(push.field_1352 * LANDING_SLAM_KNOCKBACK, 0.25D, push.field_1350 * LANDING_SLAM_KNOCKBACK);
        target.field_6037 = true;
        // The slam visual is fixed at radius 4 around the hit target.
        JetstreakNetworking.broadcastSlam(world, target.method_19538(), 4.0D);
        return damageApplied;
    }

    /**
     * Energy is charged first. If the mob cannot pay, nothing is damaged or shown and false is
     * returned.
     */
    public static boolean performMobLandingSlam(MobPowerCaster caster, net.minecraft.class_243 center, float scale, boolean groundRingVisual) {
        if (caster == null || scale <= 0.0F) {
            return false;
        }
        net.minecraft.class_1308 mob = caster.mob();
        JetstreakConfig config = JetstreakConfig.current();
        double resourceCost = MobVSystemManager.adjustResourceCost(mob, config.slamEnergyCost);
        if (!MobResourceAccess.tryConsume(mob, ModPowers.JETSTREAK, resourceCost)) {
            return false;
        }
        net.minecraft.class_3218 world = (net.minecraft.class_3218) mob.method_37908();
        double radius = LANDING_SLAM_RADIUS * scale;
        // The box is a zero-size box grown by the radius, so its corners reach past the sphere;
        // the distance check below trims targets to the true radius.
        net.minecraft.class_238 area = new net.minecraft.class_238(center, center).method_1014(radius);
        for (net.minecraft.class_1309 target : world.method_8390(net.minecraft.class_1309.class, area, net.minecraft.class_1309::method_5805)) {
            if (target == mob) {
                continue;
            }
            net.minecraft.class_243 offset = target.method_19538().method_1020(center);
            double distance = offset.method_1033();
            if (distance > radius) {
                continue;
            }
            // Falloff runs from 1 at the center to 0 at the edge. With scale 1, radius 8 and
            // distance 4, falloff is 0.5 and damage is flightSlamDamage times 0.675.
            double falloff = 1.0D - Math.min(1.0D, distance / radius);
            // Uses the full 3D offset, with +Z as the default when a target sits on the center.
            net.minecraft.class_243 push = offset.method_1027() < 0.00001D ? new net.minecraft.class_243(0.0D, 0.0D, 1.0D) : offset.method_1029();
            target.field_6008 = 0;
            target.method_5643(ModDamageTypes.source(world, ModDamageTypes.JETSTREAK_FLIGHT_SLAM, mob),
                    (float) (config.flightSlamDamage * scale * (0.35D + falloff * 0.65D)));
            // Horizontal push scales with the raw falloff, so mobs at the edge get no sideways
            // push here. Upward velocity ranges from 0.2 to 0.4.
            target.method_5762(push.field_1352 * LANDING_SLAM_KNOCKBACK * scale * falloff,
                    0.2D + falloff * 0.2D,
                    push.field_1350 * LANDING_SLAM_KNOCKBACK * scale * falloff);
            target.field_6037 = true;
        }
        if (groundRingVisual) {
            JetstreakNetworking.broadcastSlam(world, center, radius);
        }
        return true;
    }

    /**
     * Lazily creates the entry, so every caller of state() leaves one behind.
     */
    private static JetstreakState state(class_3222 player) {
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new JetstreakState());
    }

    /**
     * Passive energy accessors go through state(), so they also create an entry for the player.
     */
    public static double passiveEnergy(class_3222 player) {
        return state(player).energy;
    }

    public static void setPassiveEnergy(class_3222 player, double value) {
        JetstreakConfig config = JetstreakConfig.current();
        // Clamps writes to the range 0 to the configured maximum.
        state(player).energy = Math.max(0.0D, Math.min(config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() {
        return JetstreakConfig.current().maximumEnergy;
    }

    /**
     * Adjusts the cost first. Unlimited energy refills to maximum and succeeds. A non-positive
     * adjusted cost succeeds without marking use, so recharge is not delayed.
     */
    private static boolean spendEnergy(class_3222 player, JetstreakState state, double amount) {
        JetstreakConfig config = JetstreakConfig.current();
        amount = VSystemManager.adjustResourceCost(player, amount);
        if (amount <= 0.0D || EnergyModifiers.hasUnlimitedEnergy(player)) {
            if (EnergyModifiers.hasUnlimitedEnergy(player)) {
                state.energy = config.maximumEnergy;
            }
            return true;
        }
        // The 1e-6 slack lets a balance that equals the cost up to rounding error still pay.
        if (state.energy + 0.000001D < amount) {
            return false;
        }
        state.energy = Math.max(0.0D, state.energy - amount);
        // Both markers pause idle recharge: the flag for this tick, the tick number for
        // ENERGY_RECHARGE_DELAY_TICKS.
        state.spentEnergyThisTick = true;
        state.lastEnergyUseTick = player.method_37908().method_8510();
        return true;
    }

    private static void tickEnergy(class_3222 player, JetstreakState state) {
        JetstreakConfig config = JetstreakConfig.current();
        // Clamps again each tick so a lowered configured maximum takes effect without a spend.
        state.energy = Math.max(0.0D, Math.min(config.maximumEnergy, state.energy));
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            state.spentEnergyThisTick = false;
            return;
        }
        // Recharges only when nothing was spent this tick, energy is below maximum and the delay
        // has elapsed. The gain is the per-second rate over 20, passed through modifyRecharge.
        if (!state.spentEnergyThisTick && state.energy < config.maximumEnergy
                && player.method_37908().method_8510() - state.lastEnergyUseTick >= ENERGY_RECHARGE_DELAY_TICKS) {
            state.energy = Math.min(config.maximumEnergy,
                    state.energy + EnergyModifiers.modifyRecharge(player, config.idleRechargePerSecond / 20.0D));
        }
        // The flag covers a single tick; the delay after it relies on lastEnergyUseTick.
        state.spentEnergyThisTick = false;
    }

    private static void sendEnergy(class_3222 player, JetstreakState state) {
        JetstreakConfig config = JetstreakConfig.current();
        JetstreakNetworking.sendEnergy(player, (float) state.energy, (float) config.maximumEnergy);
    }

    /**
     * Player profile driven by FlightManager; each FlightState it receives is the JetstreakState
     * this class passed in, which the casts rely on.
     */
    private static final FlightProfile FLIGHT_PROFILE = new FlightProfile() {
        @Override
        public boolean usesControlledTierFlight() {
            return true;
        }

        @Override
        public double getHoverHeight() {
            return 10.0D;
        }

        @Override
        public double getHoverDamping() {
            return 0.62D;
        }

        @Override
        public double getMaximumFlightSpeed() {
            return JetstreakConfig.current().flightSpeed;
        }

        @Override
        public double getFlightUpwardAcceleration() {
            return 0.09D;
        }

        @Override
        public boolean canStartFlight(class_3222 player, FlightState flightState) {
            // Start needs unlimited energy or at least FLIGHT_MINIMUM_START_ENERGY.
            return EnergyModifiers.hasUnlimitedEnergy(player) || ((JetstreakState) flightState).energy >= FLIGHT_MINIMUM_START_ENERGY;
        }

        @Override
        public boolean spendFlightEnergy(class_3222 player, FlightState flightState, FlightPhase phase) {
            // Only the NONE phase is free for players, unlike the mob profile, which exempts
            // grounded, lockout and landing.
            double cost = phase == FlightPhase.NONE ? 0.0D : JetstreakConfig.current().flightEnergyPerSecond / 20.0D;
            return spendEnergy(player, (JetstreakState) flightState, cost);
        }

        @Override
        public void stopFlightForNoEnergy(class_3222 player, FlightState flightState, long worldTime) {
            FlightManager.stopFlightForNoEnergyGeneric(player, flightState, worldTime);
        }

        @Override
        public void playFlightWhoosh(class_3222 player) {
            SuperSpeedPower.playFlightWhoosh(player);
        }

        @Override
        public void emitFlightShockwave(class_3222 player, FlightState flightState, class_243 direction) {
            class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
            class_243 normal = direction.method_1027() < 0.00001D ? player.method_5828(1.0F).method_22882() : direction.method_22882();
            JetstreakNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, FLIGHT_SHOCKWAVE_RADIUS);
        }

        @Override
        public void broadcastFlightMode(class_3222 player, FlightState flightState, FlightVisualMode visualMode, long worldTime) {
            // Mode 4 marks sprinting with sprint held and forward pressed; otherwise the values
            // match the mob mapping.
            int mode = switch (visualMode) {
                case RISING -> 0;
                case HOVER -> 1;
                case SPRINT -> flightState.sprintHeld && flightState.forward ? 4 : 2;
                case SLAM -> 3;
            };
            // An unchanged mode is resent at most every 4 ticks, while a changed mode goes out at
            // once. Mode 2 sent at tick 100 repeats no earlier than tick 104.
            if (flightState.lastBroadcastFlightMode == mode && worldTime < flightState.nextFlightBroadcastTick) {
                return;
            }
            flightState.lastBroadcastFlightMode = mode;
            flightState.nextFlightBroadcastTick = worldTime + 4L;
            JetstreakNetworking.broadcastFlight(player, mode);
        }

        @Override
        public void resetFlightBroadcast(class_3222 player, FlightState flightState) {
            // The clear message goes out only if a mode was broadcast since the last reset.
            if (flightState.lastBroadcastFlightMode >= 0) {
                JetstreakNetworking.broadcastFlight(player, -1);
            }
            flightState.lastBroadcastFlightMode = -1;
            flightState.nextFlightBroadcastTick = 0L;
        }

        @Override
        public boolean performLandingSlam(class_3222 player, class_243 center, float scale, boolean groundRingVisual, boolean spendSlamEnergy) {
            // Landing slams scale center damage with the slam scale; entity impacts pass their own
            // center damage and never draw the ground ring.
            return performSlam(player, center, scale, (float) (JetstreakConfig.current().flightSlamDamage * scale), groundRingVisual, spendSlamEnergy);
        }

        @Override
        public boolean performEntityImpactSlam(class_3222 player, class_243 center, float visualScale, float centerDamage, boolean spendSlamEnergy) {
            return performSlam(player, center, visualScale, centerDamage, false, spendSlamEnergy);
        }

        // Fails without a STATES entry. Energy is charged only when spendSlamEnergy is set, and a
        // failed charge cancels the whole slam.
        private boolean performSlam(class_3222 player, class_243 center, float scale, float centerDamage,
                                    boolean groundRingVisual, boolean spendSlamEnergy) {
            if (scale <= 0.0F) {
                return false;
            }
            JetstreakState state = STATES.get(player.method_5667());
            if (state == null) {
                return false;
            }
            if (spendSlamEnergy && !spendEnergy(player, state, JetstreakConfig.current().slamEnergyCost)) {
                return false;
            }
            class_3218 world = player.method_51469();
            double radius = LANDING_SLAM_RADIUS * scale;
            class_238 area = new class_238(center, center).method_1014(radius);
            for (class_1309 target : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
                if (target == player) {
                    continue;
                }
                class_243 offset = target.method_19538().method_1020(center);
                double distance = offset.method_1033();
                if (distance > radius) {
                    continue;
                }
                double falloff = 1.0D - Math.min(1.0D, distance / radius);
                // Uses only the horizontal offset, so height difference does not weaken the
                // sideways push as it does in the mob slam.
                class_243 horizontal = new class_243(offset.field_1352, 0.0D, offset.field_1350);
                class_243 push = horizontal.method_1027() < 0.00001D ? new class_243(0.0D, 0.0D, 1.0D) : horizontal.method_1029();
                // A non-positive center damage skips damage but still applies knockback.
                if (centerDamage > 0.0F) {
                    target.field_6008 = 0;
                    target.method_5643(
                            ModDamageTypes.source(world, ModDamageTypes.JETSTREAK_FLIGHT_SLAM, player),
                            (float) (centerDamage * (0.35D + falloff * 0.65D)));
                }
                // Knockback keeps a 35% floor. At scale 1 a target at the edge still gets 0.35
                // sideways and 0.2 upward.
                double impulseFalloff = 0.35D + falloff * 0.65D;
                target.method_5762(push.field_1352 * LANDING_SLAM_KNOCKBACK * scale * impulseFalloff,
                        0.2D + falloff * 0.2D,
                        push.field_1350 * LANDING_SLAM_KNOCKBACK * scale * impulseFalloff);
                target.field_6037 = true;
            }
            // Sound and explosion audio play on every successful slam, even with no targets, and
            // their volume grows with scale.
            world.method_43128(null, center.field_1352, center.field_1351, center.field_1350,
                    class_3417.field_15152, class_3419.field_15248, 0.42F * scale, 1.75F);
            SpatialAbilityAudio.explosion(world, center, 0.62F * scale, radius);
            if (groundRingVisual) {
                JetstreakNetworking.broadcastSlam(world, center, radius);
            }
            return true;
        }

        // Must match the radius performSlam uses, LANDING_SLAM_RADIUS times scale.
        @Override
        public double getLandingSlamRadius(float scale) {
            return LANDING_SLAM_RADIUS * scale;
        }

        @Override
        public void broadcastFlightShockwave(class_3222 player, class_243 center, class_243 normal, double radius) {
            JetstreakNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, radius);
        }

        @Override
        public void broadcastLandingSlam(class_3222 player, class_243 center, double radius) {
            JetstreakNetworking.broadcastSlam(player.method_51469(), center, radius);
        }

        @Override
        public void sendScreenShake(class_3222 player, float intensity, int ticks) {
            ScreenShakeNetworking.send(player, intensity, ticks);
        }

        @Override
        public void onFlightImpact(class_3222 player, class_3222 targetPlayer) {
        }

        @Override
        public double getHoverVertical(double velocityY) {
            // Hovering keeps 18% of vertical velocity; 0.5 becomes 0.09.
            return velocityY * 0.18D;
        }

        @Override
        public double getRisingVertical(double velocityY) {
            // Climb speed is the non-negative velocity plus 0.09, capped at 65% of flight speed.
            // With flight speed 1.0 and velocity 0.2 the result is 0.29.
            return Math.min(JetstreakConfig.current().flightSpeed * 0.65D, Math.max(0.0D, velocityY) + 0.09D);
        }

    };

    /**
     * Adds the Jetstreak energy pool and recharge bookkeeping to the shared flight state.
     */
    private static final class JetstreakState extends FlightState {
        /**
         * A new state starts full, at the maximum configured when it was created.
         */
        private double energy = JetstreakConfig.current().maximumEnergy;
        private boolean spentEnergyThisTick;
        // Far in the past without overflowing when subtracted from the world time
        private long lastEnergyUseTick = Long.MIN_VALUE / 2;
    }

}
