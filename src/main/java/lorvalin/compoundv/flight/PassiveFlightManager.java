/*
 * Drives flight for players who get the ordinary or storm flight passive through a passive runtime
 * adapter instead of through a power that already flies. Client input reaches setInput, which
 * creates or replaces a per-player state keyed by UUID. Each adapter tick then works out the
 * active kind again and passes that state, with a kind-specific profile, to FlightManager's
 * vanilla-flight tick. The profiles supply hover and speed numbers, energy costs, and the network
 * channel used for mode, shockwave and slam broadcasts. Input locking, suppression, removal and
 * disconnect all end in cleanup. tickPlayer never creates state, so flight does nothing until
 * input has arrived.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.goldenboy.GoldenBoyConfig;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.mob.MobFlightController;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class PassiveFlightManager {
    /**
     * Base energy rate for the profiles' costs: 4.0 × 0.05 = 0.2 per spend call while sprinting,
     * and 4.0 × 0.025 = 0.1 in any other phase.
     */
    private static final double NEUTRAL_ENERGY_PER_SECOND = 4.0;

    /**
     * No adapter is registered for GOLDEN_BOY; it is the ordinary FLIGHT passive held by a player
     * whose effective power is GOLDEN_BOY, and it differs only in its profile.
     */
    private enum Kind { ORDINARY, GOLDEN_BOY, STORM }

    /**
     * Keyed by player UUID. An entry exists from the first accepted input until cleanup removes
     * it.
     */
    private static final Map<UUID, PassiveState> STATES = new ConcurrentHashMap<>();

    private PassiveFlightManager() {
    }

    /**
     * Two adapters are registered, and the ordinary one also serves GOLDEN_BOY (see
     * adapterOwnsKind). Disconnect is the only path that cleans up with grace false.
     */
    public static void register() {
        PassiveRuntimeRegistry.register(PassiveRegistry.FLIGHT, adapter(Kind.ORDINARY));
        PassiveRuntimeRegistry.register(PassiveRegistry.STORM_FLIGHT, adapter(Kind.STORM));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> cleanup(handler.field_14140, false));
    }

    /**
     * The tick only handles players. Suppression, removal and entity removal all clean up with
     * grace, and for mobs cleanupEntity goes to MobFlightController instead.
     */
    private static PassiveRuntimeRegistry.Adapter adapter(Kind kind) {
        return new PassiveRuntimeRegistry.Adapter() {
            @Override public void tick(class_1309 entity) {
                if (entity instanceof class_3222 player) tickPlayer(player, kind);
            }
            @Override public void becameSuppressed(class_1309 entity) { cleanupEntity(entity, true); }
            @Override public void removed(class_1309 entity) { cleanupEntity(entity, true); }
            @Override public void entityRemoved(class_1309 entity, boolean ignored) {
                cleanupEntity(entity, true);
            }
        };
    }

    /**
     * Locked input or no resolvable kind clears any state and stores nothing, so a later tick
     * finds no state and does nothing.
     */
    public static void setInput(class_3222 player, boolean jump, boolean sneak,
                                boolean sprint, boolean sprintHeld, boolean forward,
                                boolean jumpStartedOnGround) {
        if (UncontrolledActivationManager.isInputLocked(player)) {
            cleanup(player, true);
            return;
        }
        Kind kind = manualKind(player);
        if (kind == null) {
            cleanup(player, true);
            return;
        }
        PassiveState state = STATES.computeIfAbsent(player.method_5667(), ignored -> new PassiveState(kind));
        // A state made under another kind is reset and thrown away before a fresh one is made, so
        // its profile and broadcast channel match. Example: a player moves from FLIGHT to
        // STORM_FLIGHT; the old ORDINARY state sends -1 on the laser channel, and a new STORM
        // state replaces it.
        if (state.kind != kind) {
            cleanup(player, true);
            state = STATES.computeIfAbsent(player.method_5667(), ignored -> new PassiveState(kind));
        }
        // Finds the rising edge of jump. The ground flag is latched only on the packet where jump
        // turns true, kept while jump is held, and cleared on release. Example: (jump, onGround)
        // packets (true, true), then (true, false) keep it true; a later (false, any) sets it
        // false.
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

    /**
     * If this adapter does not own the current kind, for example the storm adapter ticking an
     * ORDINARY player, any existing state is cleaned up and the tick stops.
     */
    private static void tickPlayer(class_3222 player, Kind adapterKind) {
        Kind kind = manualKind(player);
        if (!adapterOwnsKind(adapterKind, kind)) {
            if (STATES.containsKey(player.method_5667())) cleanup(player, true);
            return;
        }
        PassiveState state = STATES.get(player.method_5667());
        // Without state, no input has been accepted since the last cleanup.
        if (state == null) return;

        FlightManager.tickVanillaFlight(player, state, profile(kind));
        EnergyModifiers.keepCurrentFull(player);
        // Stored after the flight tick, so during the next tick's flight step it still holds this
        // tick's ground value.
        state.wasOnGround = player.method_24828();
    }

    /**
     * Returns null for a null player, when method_5805 is false, for powers that fly on their own
     * (the four native owners or STORMFRONT), and when the player holds both passive runtimes or
     * neither. Otherwise the storm runtime gives STORM, and the ordinary runtime gives GOLDEN_BOY
     * or ORDINARY depending on the power. Example: GOLDEN_BOY with only FLIGHT gives GOLDEN_BOY.
     */
    private static Kind manualKind(class_3222 player) {
        if (player == null || !player.method_5805()) return null;
        Power power = HarperManager.getEffectivePower(player);
        if (isNativeOrdinaryOwner(power) || power == ModPowers.STORMFRONT) return null;
        boolean ordinary = PassiveAccess.hasRuntime(player, PassiveRegistry.FLIGHT);
        boolean storm = PassiveAccess.hasRuntime(player, PassiveRegistry.STORM_FLIGHT);
        if (ordinary == storm) return null;
        if (storm) return Kind.STORM;
        return power == ModPowers.GOLDEN_BOY ? Kind.GOLDEN_BOY : Kind.ORDINARY;
    }

    /**
     * A null active kind matches no adapter, so the tick cleans up.
     */
    private static boolean adapterOwnsKind(Kind adapterKind, Kind activeKind) {
        return adapterKind == activeKind
                || (adapterKind == Kind.ORDINARY && activeKind == Kind.GOLDEN_BOY);
    }

    /**
     * Powers listed here are never given passive flight by manualKind.
     */
    public static boolean isNativeOrdinaryOwner(Power power) {
        return power == ModPowers.LASER_EYES
                || power == ModPowers.BOMBSIGHT
                || power == ModPowers.STARLIGHT
                || power == ModPowers.JETSTREAK;
    }

    private static FlightProfile profile(Kind kind) {
        return switch (kind) {
            case ORDINARY -> NEUTRAL_PROFILE;
            case GOLDEN_BOY -> GOLDEN_BOY_PROFILE;
            case STORM -> STORM_PROFILE;
        };
    }

    /**
     * False without state. Otherwise true while flying, while vanilla flight is active, or in any
     * nonzero vertical ascent phase.
     */
    public static boolean isFlying(class_3222 player) {
        PassiveState state = player == null ? null : STATES.get(player.method_5667());
        return state != null
                && (state.flying || state.vanillaFlightActive
                || state.verticalAscentPhase != 0);
    }

    public static boolean usesFlightHitbox(class_3222 player) {
        PassiveState state = player == null ? null : STATES.get(player.method_5667());
        return state != null && state.flightHitboxFlattened;
    }

    /**
     * Fixed numbers for the ordinary passive.
     */
    private static final FlightProfile NEUTRAL_PROFILE = new ManualProfile(Kind.ORDINARY) {
        @Override public double getHoverHeight() { return 10.0D; }
        @Override public double getHoverDamping() { return 0.62D; }
        @Override public double getMaximumFlightSpeed() { return 5.0D; }
        @Override public double getFlightUpwardAcceleration() { return 0.18D; }
    };

    /**
     * The config is read on every call, so changed values apply without rebuilding the profile;
     * the storm profile below works the same way.
     */
    private static final FlightProfile GOLDEN_BOY_PROFILE = new ManualProfile(Kind.GOLDEN_BOY) {
        @Override public double getHoverHeight() { return GoldenBoyConfig.current().flightHoverHeight; }
        @Override public double getHoverDamping() { return GoldenBoyConfig.current().flightHoverDamping; }
        @Override public double getMaximumFlightSpeed() { return GoldenBoyConfig.current().flightSpeed; }
        @Override public double getFlightUpwardAcceleration() {
            return GoldenBoyConfig.current().flightUpwardAcceleration;
        }
    };

    private static final FlightProfile STORM_PROFILE = new ManualProfile(Kind.STORM) {
        @Override public double getHoverHeight() { return StormfrontConfig.current().hoverHeight; }
        @Override public double getHoverDamping() { return StormfrontConfig.current().hoverDamping; }
        @Override public double getMaximumFlightSpeed() { return StormfrontConfig.current().maximumFlightSpeed; }
        @Override public double getFlightUpwardAcceleration() {
            return StormfrontConfig.current().flightUpwardAcceleration;
        }
    };

    /**
     * The kind decides which networking class carries broadcasts, and whether slam and shockwave
     * effects run at all; they never run for STORM.
     */
    private abstract static class ManualProfile implements FlightProfile {
        private final Kind kind;
        private ManualProfile(Kind kind) { this.kind = kind; }
        @Override public boolean usesControlledTierFlight() { return true; }
        /**
         * Flight can start only while manualKind still resolves to this profile's own kind.
         */
        @Override public boolean canStartFlight(class_3222 player, FlightState state) {
            return PassiveFlightManager.manualKind(player) == kind;
        }
        @Override public boolean spendFlightEnergy(class_3222 player, FlightState state,
                                                  FlightPhase phase) {
            // Sprint costs 0.2 and every other phase costs 0.1; the result of trySpendCurrent
            // becomes the return value.
            double cost = phase == FlightPhase.SPRINT ? NEUTRAL_ENERGY_PER_SECOND * 0.05D
                    : NEUTRAL_ENERGY_PER_SECOND * 0.025D;
            return EnergyModifiers.trySpendCurrent(player, cost);
        }
        @Override public void stopFlightForNoEnergy(class_3222 player, FlightState state,
                                                   long worldTime) {
            FlightManager.stopFlightForNoEnergyGeneric(player, state, worldTime);
        }
        @Override public void broadcastFlightMode(class_3222 player, FlightState state,
                                                 FlightVisualMode visualMode, long worldTime) {
            // Mode codes: 0 rising, 1 hover, 2 sprint, 4 sprint with sprint held and forward
            // pressed, 3 slam.
            int mode = switch (visualMode) {
                case RISING -> 0;
                case HOVER -> 1;
                case SPRINT -> state.sprintHeld && state.forward ? 4 : 2;
                case SLAM -> 3;
            };
            // Sends immediately on a mode change, and otherwise repeats every 4 ticks of world
            // time. Example: hover sent at 100 sets the next send to 104; steady hover resends at
            // 104, but a switch to sprint at 101 sends at once.
            if (state.lastBroadcastFlightMode != mode || worldTime >= state.nextFlightBroadcastTick) {
                state.lastBroadcastFlightMode = mode;
                state.nextFlightBroadcastTick = worldTime + 4L;
                if (kind == Kind.STORM) {
                    StormfrontNetworking.broadcastFlight(player, mode);
                } else {
                    LaserVisionNetworking.broadcastFlight(player, mode);
                }
            }
        }
        @Override public void resetFlightBroadcast(class_3222 player, FlightState state) {
            // -1 goes out only if some mode was sent since the last reset. Setting the next tick
            // to 0 makes the next mode broadcast immediate.
            if (state.lastBroadcastFlightMode >= 0) {
                if (kind == Kind.STORM) {
                    StormfrontNetworking.broadcastFlight(player, -1);
                } else {
                    LaserVisionNetworking.broadcastFlight(player, -1);
                }
            }
            state.lastBroadcastFlightMode = -1;
            state.nextFlightBroadcastTick = 0L;
        }
        @Override public boolean performLandingSlam(class_3222 player, class_243 center, float scale,
                                                   boolean groundRingVisual, boolean spendSlamEnergy) {
            // Storm has no landing slam and reports false. For other kinds, damage is the
            // configured landing slam damage times scale.
            if (kind == Kind.STORM) return false;
            return LaserVisionManager.performGrantedFlightLandingSlam(player, center, scale,
                    (float) (LaserConfig.current().landingSlamDamage * scale), groundRingVisual);
        }
        @Override public boolean performEntityImpactSlam(class_3222 player, class_243 center,
                                                        float visualScale, float centerDamage,
                                                        boolean spendSlamEnergy) {
            if (kind == Kind.STORM) return false;
            // An entity impact reuses the landing slam with the caller's center damage and no
            // ground ring.
            return LaserVisionManager.performGrantedFlightLandingSlam(player, center,
                    visualScale, centerDamage, false);
        }
        @Override public void onFlightImpact(class_3222 player, class_3222 target) {}
        @Override public void emitFlightShockwave(class_3222 player, FlightState state, class_243 direction) {
            if (kind == Kind.STORM) return;
            // Centered at 55% of body height. The normal is the given direction normalized, or the
            // look vector from method_5828 when the direction's squared length is below 1e-5; the
            // radius is fixed at 6.8.
            class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
            class_243 normal = direction.method_1027() < 1.0E-5D
                    ? player.method_5828(1.0F).method_22882()
                    : direction.method_22882();
            LaserVisionNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, 6.8D);
        }
        @Override public double getLandingSlamRadius(float scale) {
            // A radius of 0 for storm goes with its disabled slam.
            return kind == Kind.STORM ? 0.0D : LaserConfig.current().landingSlamRadius * scale;
        }
        @Override public void broadcastFlightShockwave(class_3222 player, class_243 center,
                                                      class_243 normal, double radius) {
            if (kind != Kind.STORM) {
                LaserVisionNetworking.broadcastFlightShockwave(player.method_51469(), center, normal, radius);
            }
        }
        /**
         * Unlike the slam itself, this broadcast runs for both kinds, each on its own channel.
         */
        @Override public void broadcastLandingSlam(class_3222 player, class_243 center, double radius) {
            if (kind == Kind.STORM) {
                StormfrontNetworking.broadcastSlam(player.method_51469(), center, radius);
            } else {
                LaserVisionNetworking.broadcastSlam(player.method_51469(), center, radius);
            }
        }
    }

    /**
     * Players lose their passive state, mobs go to MobFlightController, and other entities are
     * ignored.
     */
    private static void cleanupEntity(class_1309 entity, boolean grace) {
        if (entity instanceof class_3222 player) cleanup(player, grace);
        else if (entity instanceof class_1308 mob) {
            MobFlightController.cleanup(mob);
        }
    }

    public static void cleanup(class_3222 player, boolean grace) {
        // Removing before resetting means a repeated call finds nothing and returns, so the reset
        // and the -1 broadcast happen once per state. That broadcast is unconditional, unlike
        // resetFlightBroadcast.
        PassiveState state = player == null ? null : STATES.remove(player.method_5667());
        if (state == null) return;
        FlightManager.resetManagedVanillaFlight(player, state, profile(state.kind), grace);
        if (state.kind == Kind.STORM) {
            StormfrontNetworking.broadcastFlight(player, -1);
        } else {
            LaserVisionNetworking.broadcastFlight(player, -1);
        }
    }

    private static final class PassiveState extends FlightState {
        /**
         * Fixed when the state is created; a kind change replaces the whole state in setInput.
         */
        private final Kind kind;

        private PassiveState(Kind kind) {
            this.kind = kind;
        }
    }
}
