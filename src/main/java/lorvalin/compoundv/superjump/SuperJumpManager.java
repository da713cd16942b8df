/*
 * Drives a charge-and-release super jump on the server, keyed by player UUID in two concurrent
 * maps. Input packets call startCharging, heartbeat, release and cancel. The passive runtime's
 * tick expires stale charges and flight requests and ends a launch on landing, while the
 * suppression and removal hooks drop all state. A full charge either launches the player along the
 * look direction, setting a launched state that blocks fall damage until the player lands or the
 * lifetime runs out, or, for players with a flight passive, stores a short takeoff request that
 * consumeFlightTakeoff redeems.
 */
package lorvalin.compoundv.superjump;

import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class SuperJumpManager {
    /**
     * A release counts as full when at least this many world ticks have passed since charging
     * began.
     */
    public static final int CHARGE_TICKS = 10;
    /**
     * Pitch must be at or below this, meaning the player looks at least 30 degrees upward, to
     * begin or keep charging.
     */
    public static final float MAXIMUM_START_PITCH = -30.0F;
    public static final double MINIMUM_VERTICAL_VELOCITY = 1.05D;
    public static final double MAXIMUM_VERTICAL_VELOCITY = 1.85D;
    public static final double MAXIMUM_HORIZONTAL_VELOCITY = 1.45D;

    /**
     * tick drops a charge that has had no start or heartbeat input for more than this many ticks.
     */
    private static final long INPUT_TIMEOUT_TICKS = 12L;
    /**
     * Window, in ticks after release, during which consumeFlightTakeoff still honors the request.
     */
    private static final long FLIGHT_REQUEST_TICKS = 8L;
    /**
     * Upper bound on the fall-damage immunity of a launch, 12 seconds at 20 ticks per second.
     */
    private static final long MAXIMUM_LAUNCH_LIFETIME_TICKS = 240L;

    /**
     * One State per player; an entry is kept only while charging or launched, and the paths that
     * clear both flags remove it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FLIGHT_TAKEOFF_REQUESTS = new ConcurrentHashMap<>();

    private SuperJumpManager() {
    }

    public static void register() {
        PassiveRuntimeRegistry.register(PassiveRegistry.SUPER_JUMP, new PassiveRuntimeRegistry.Adapter() {
            @Override
            public void tick(class_1309 entity) {
                // Only server players are ticked; other living entities with the passive get
                // nothing.
                if (entity instanceof class_3222 player) SuperJumpManager.tick(player);
            }

            @Override
            public void becameSuppressed(class_1309 entity) {
                SuperJumpManager.cleanup(entity);
            }

            @Override
            public void removed(class_1309 entity) {
                SuperJumpManager.cleanup(entity);
            }

            @Override
            public void entityRemoved(class_1309 entity, boolean worldChanged) {
                SuperJumpManager.cleanup(entity);
            }
        });
    }

    public static void startCharging(class_3222 player) {
        if (!canCharge(player)) return;
        // Repeated START packets only refresh lastInputAt; the start tick and the charging
        // broadcast happen once per charge.
        State state = STATES.computeIfAbsent(player.method_5667(), ignored -> new State());
        long now = player.method_51469().method_8510();
        if (!state.charging) {
            state.charging = true;
            state.chargeStartedAt = now;
            SuperJumpNetworking.broadcastCharging(player, true);
        }
        state.lastInputAt = now;
    }

    public static void heartbeat(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null || !state.charging) return;
        // Heartbeats re-run the start conditions, so leaving the ground, looking down or being
        // grabbed cancels the charge.
        if (!canContinueCharging(player)) {
            cancel(player);
            return;
        }
        state.lastInputAt = player.method_51469().method_8510();
    }

    public static void release(class_3222 player) {
        State state = STATES.get(player.method_5667());
        if (state == null || !state.charging) return;

        long now = player.method_51469().method_8510();
        // Example: started at tick 100 and released at 109 is 9 ticks, which is not full, so
        // charging simply stops with no jump.
        boolean fullyCharged = now - state.chargeStartedAt >= CHARGE_TICKS;
        boolean valid = canContinueCharging(player);
        boolean flightTakeoff = fullyCharged && valid && hasFlight(player);
        // launched is set before stopCharging so that call keeps the State entry alive for
        // fall-immunity tracking.
        if (fullyCharged && valid && !flightTakeoff) {
            state.launched = true;
            state.leftGround = false;
            state.launchExpiresAt = now + MAXIMUM_LAUNCH_LIFETIME_TICKS;
        }
        stopCharging(player, state);

        if (!fullyCharged || !valid) return;
        if (flightTakeoff) {
            // Flight holders get no launch velocity; only a request is stored, which must be
            // consumed within 8 ticks.
            FLIGHT_TAKEOFF_REQUESTS.put(player.method_5667(), now + FLIGHT_REQUEST_TICKS);
            return;
        }

        class_243 velocity = launchVelocity(player.method_5828(1.0F));
        player.method_18799(velocity);
        player.field_6037 = true;
        // Marking the player airborne and zeroing fall distance starts the launch clean; tick then
        // sets leftGround once the player is seen off the ground.
        player.method_24830(false);
        player.field_6017 = 0.0F;
        SuperJumpTakeoffEffects.emit(player, null);
    }

    public static void cancel(class_3222 player) {
        State state = player == null ? null : STATES.get(player.method_5667());
        if (state != null) stopCharging(player, state);
    }

    public static boolean consumeFlightTakeoff(class_3222 player) {
        if (player == null) return false;
        // The request is removed whether or not it is still valid, so each one can be used at most
        // once. It also fails once the window has passed or flight is lost.
        Long expiresAt = FLIGHT_TAKEOFF_REQUESTS.remove(player.method_5667());
        return expiresAt != null && player.method_51469().method_8510() <= expiresAt && hasFlight(player);
    }

    public static boolean isFallDamageImmune(class_3222 player) {
        State state = player == null ? null : STATES.get(player.method_5667());
        return state != null && state.launched;
    }

    public static class_243 launchVelocity(class_243 look) {
        // A null or near-zero look vector means straight up.
        class_243 direction = look == null || look.method_1027() < 1.0E-6D ? new class_243(0.0D, 1.0D, 0.0D) : look.method_1029();
        // upward is the look's vertical component clamped to 0..1, so looking down counts as 0.
        double upward = Math.max(0.0D, Math.min(1.0D, direction.field_1351));
        double vertical = MINIMUM_VERTICAL_VELOCITY + (MAXIMUM_VERTICAL_VELOCITY - MINIMUM_VERTICAL_VELOCITY) * upward;
        class_243 horizontal = new class_243(direction.field_1352, 0.0D, direction.field_1350);
        // Horizontal speed follows the cosine of the elevation. Example: upward 0.5 gives vertical
        // 1.05 + 0.8 × 0.5 = 1.45 and horizontal 1.45 × sqrt(0.75) ≈ 1.256, while straight up
        // gives vertical 1.85 and no horizontal speed.
        double horizontalScale = MAXIMUM_HORIZONTAL_VELOCITY * Math.sqrt(Math.max(0.0D, 1.0D - upward * upward));
        if (horizontal.method_1027() > 1.0E-6D) horizontal = horizontal.method_1029().method_1021(horizontalScale);
        return new class_243(horizontal.field_1352, vertical, horizontal.field_1350);
    }

    private static void tick(class_3222 player) {
        long now = player.method_51469().method_8510();
        Long flightRequestExpiresAt = FLIGHT_TAKEOFF_REQUESTS.get(player.method_5667());
        // Removing with the value deletes the entry only if a newer request has not replaced it.
        if (flightRequestExpiresAt != null && now > flightRequestExpiresAt) {
            FLIGHT_TAKEOFF_REQUESTS.remove(player.method_5667(), flightRequestExpiresAt);
        }

        State state = STATES.get(player.method_5667());
        if (state == null) return;

        if (state.charging && (!canContinueCharging(player) || now - state.lastInputAt > INPUT_TIMEOUT_TICKS)) {
            stopCharging(player, state);
        }

        if (!state.launched) return;
        if (!player.method_24828()) state.leftGround = true;
        // Fall distance is zeroed every tick while launched, which keeps the landing harmless.
        player.field_6017 = 0.0F;

        // A landing counts only after the player was seen airborne, so still touching ground right
        // after release does not end the launch.
        if (now > state.launchExpiresAt || (state.leftGround && player.method_24828())) {
            state.launched = false;
            state.leftGround = false;
            // The entry survives only if a new charge began during the launch.
            if (!state.charging) STATES.remove(player.method_5667(), state);
        }
    }

    private static boolean canCharge(class_3222 player) {
        return player != null
                && player.method_5805()
                && player.method_24828()
                && !player.method_5765()
                && !player.method_5799()
                && !player.method_6101()
                && player.method_36455() <= MAXIMUM_START_PITCH
                && PassiveAccess.hasRuntime(player, PassiveRegistry.SUPER_JUMP)
                && !UncontrolledActivationManager.isInputLocked(player)
                && !GrabOwnershipManager.isGrabbed(player);
    }

    private static boolean canContinueCharging(class_3222 player) {
        // Continuing a charge uses exactly the same rules as starting one.
        return canCharge(player);
    }

    private static boolean hasFlight(class_3222 player) {
        return PassiveAccess.hasRuntime(player, PassiveRegistry.FLIGHT)
                || PassiveAccess.hasRuntime(player, PassiveRegistry.STORM_FLIGHT);
    }

    private static void stopCharging(class_3222 player, State state) {
        if (!state.charging) return;
        state.charging = false;
        state.chargeStartedAt = 0L;
        state.lastInputAt = 0L;
        SuperJumpNetworking.broadcastCharging(player, false);
        // Removing with the State instance avoids deleting a State that has replaced this one.
        if (!state.launched) STATES.remove(player.method_5667(), state);
    }

    private static void cleanup(class_1309 entity) {
        if (entity == null) return;
        State state = STATES.remove(entity.method_5667());
        FLIGHT_TAKEOFF_REQUESTS.remove(entity.method_5667());
        // Clients are told to stop the charging animation only if one was running.
        if (state != null && state.charging && entity instanceof class_3222 player) {
            SuperJumpNetworking.broadcastCharging(player, false);
        }
    }

    private static final class State {
        private boolean charging;
        private long chargeStartedAt;
        private long lastInputAt;
        private boolean launched;
        private boolean leftGround;
        private long launchExpiresAt;
    }
}
