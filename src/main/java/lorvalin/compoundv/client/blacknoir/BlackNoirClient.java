/*
 * Keeps Black Noir state for each entity, read from server packets keyed by entity id and checked
 * against the entity's UUID, so a reused id does not pick up old data. Entries expire by world
 * time, except quiet ones, which survive until they stop matching. Each client tick prunes both
 * maps and sends input to the server. Mode and dodge presses are sent as single events, while
 * blocking and climb state are sent only when they change. Disconnect clears every map, counter
 * and edge flag, so a new session starts empty.
 */
package lorvalin.compoundv.client.blacknoir;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blacknoir.BlackNoirDodgeDirection;
import lorvalin.compoundv.blacknoir.BlackNoirMode;
import lorvalin.compoundv.blacknoir.BlackNoirNetworking;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.power.ability.AbilityKey;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1829;
import net.minecraft.class_2540;
import net.minecraft.class_310;

/**
 * Client-side mirror of synchronized Black Noir state, plus forwarding of
 * mode, dodge, sword-block and climb input to the server.
 */
@Environment(EnvType.CLIENT)
public final class BlackNoirClient {
    /**
     * A state entry counts as fresh for this many world ticks after its latest packet.
     */
    private static final int STATE_TIMEOUT_TICKS = 40;

    /**
     * Keyed by network entity id; the stored UUID guards against the id being reused by another
     * entity.
     */
    private static final Map<Integer, NoirVisualState> STATES = new HashMap<>();
    private static final Map<Integer, DodgeVisualState> DODGE_VISUALS = new HashMap<>();
    /**
     * Grows with every dodge packet and is reset only on disconnect.
     */
    private static long nextDodgeGeneration;
    /**
     * Previous-tick input values; packets are sent only when the current value differs from these.
     */
    private static boolean lastSwitchMode;
    private static boolean lastBlocking;
    private static boolean lastForward;
    private static boolean lastSneaking;
    private static boolean blockContextBlockedUntilRelease;

    private BlackNoirClient() {
    }

    public static void register() {
        // The block ability's cooldown shown to the player comes from the fresh local state, or 0
        // when there is none.
        AbilityPresentationRegistry.registerCooldownProvider(
                AbilityKey.of(TheBoysMod.id("black_noir"), "block"),
                BlackNoirClient::swordBlockCooldownTicks);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a player, world or connection, only the edge flags are reset; the maps stay
            // untouched until disconnect.
            if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
                lastSwitchMode = false;
                lastBlocking = false;
                lastForward = false;
                lastSneaking = false;
                blockContextBlockedUntilRelease = false;
                return;
            }

            long worldTime = client.field_1687.method_8510();
            // An entry is dropped once its id no longer resolves to the same UUID, or once a
            // non-quiet entry is past its expiry; quiet entries ignore expiry.
            STATES.entrySet().removeIf(entry -> !matches(client, entry.getKey(), entry.getValue().entityUuid())
                    || (!entry.getValue().quiet() && entry.getValue().expiresAt() < worldTime));
            DODGE_VISUALS.entrySet().removeIf(entry -> entry.getValue().expiresAt() < worldTime);

            boolean switchMode = PowerKeyBindings.isAbilityOnePressed();
            // Rising edge only, so holding the key sends one mode switch.
            if (switchMode && !lastSwitchMode) {
                ClientPlayNetworking.send(BlackNoirNetworking.SWITCH_MODE_PACKET, PacketByteBufs.empty());
            }
            lastSwitchMode = switchMode;
            if (PowerKeyBindings.wasAbilityFourPressed()) {
                class_2540 buffer = PacketByteBufs.create();
                // The dodge packet carries the direction's ordinal, chosen from the movement keys
                // held at that moment.
                buffer.method_10804(dodgeDirection(client).ordinal());
                ClientPlayNetworking.send(BlackNoirNetworking.DODGE_PACKET, buffer);
            }

            // Holding "use" with a sword raises the guard; only changes of the
            // blocking state are sent to the server.
            boolean gameplayInputAllowed = PowerKeyBindings.isGameplayInputAllowed();
            boolean usePressed = client.field_1690.field_1904.method_1434();
            boolean blockPower = CompoundControlsData.isDisplayedPower("black_noir")
                    || CompoundControlsData.isDisplayedPower("blindspot");
            boolean swordAvailable = blockPower && isHoldingSword(client);
            // A hold that lost its sword context stays ignored until the use key
            // is released; the next deliberate press restores it.
            if (!swordAvailable && usePressed) {
                blockContextBlockedUntilRelease = true;
            } else if (!usePressed) {
                blockContextBlockedUntilRelease = false;
            }
            boolean blocking = gameplayInputAllowed
                    && usePressed
                    && swordAvailable
                    && !blockContextBlockedUntilRelease;
            // When gameplay input becomes disallowed mid-block, blocking turns false and one
            // packet ends the block on the server.
            if (blocking != lastBlocking) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(blocking);
                ClientPlayNetworking.send(BlackNoirNetworking.BLOCKING_PACKET, buffer);
                lastBlocking = blocking;
            }

            // Forward and sneak act as climb controls; they are sent only when
            // either of them changes.
            boolean forward = gameplayInputAllowed && client.field_1690.field_1894.method_1434();
            boolean sneaking = gameplayInputAllowed && client.field_1690.field_1832.method_1434();
            // The packet always carries both values, forward first and then sneaking.
            if (forward != lastForward || sneaking != lastSneaking) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(forward);
                buffer.writeBoolean(sneaking);
                ClientPlayNetworking.send(BlackNoirNetworking.CLIMB_INPUT_PACKET, buffer);
                lastForward = forward;
                lastSneaking = sneaking;
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(
                BlackNoirNetworking.STATE_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // Fields are read on the network thread in the order the server writes them,
                    // and applied later on the client thread through execute.
                    int entityId = buffer.method_10816();
                    UUID entityUuid = buffer.method_10790();
                    BlackNoirMode mode = buffer.method_10818(BlackNoirMode.class);
                    boolean quiet = buffer.readBoolean();
                    boolean blocking = buffer.readBoolean();
                    int combatLockTicks = buffer.method_10816();
                    int dodgeCooldownTicks = buffer.method_10816();
                    int swordBlockCooldownTicks = buffer.method_10816();
                    client.execute(() -> {
                        // Packets for ids that don't resolve to a class_1309 with the same UUID
                        // are dropped.
                        if (!matches(client, entityId, entityUuid)
                                || !(client.field_1687.method_8469(entityId) instanceof class_1309)) {
                            return;
                        }
                        // Each packet replaces the previous entry and pushes its expiry
                        // STATE_TIMEOUT_TICKS past the current world time. The mode and
                        // combatLockTicks values are stored but not read in this class.
                        STATES.put(entityId, new NoirVisualState(
                                entityUuid,
                                mode,
                                quiet,
                                blocking,
                                combatLockTicks,
                                dodgeCooldownTicks,
                                swordBlockCooldownTicks,
                                client.field_1687.method_8510() + STATE_TIMEOUT_TICKS));
                    });
                });

        ClientPlayNetworking.registerGlobalReceiver(
                BlackNoirNetworking.DODGE_VISUAL_PACKET,
                (client, handler, buffer, responseSender) -> {
                    int entityId = buffer.method_10816();
                    UUID entityUuid = buffer.method_10790();
                    BlackNoirDodgeDirection direction = BlackNoirDodgeDirection.fromId(buffer.method_10816());
                    client.execute(() -> {
                        // fromId returns null for an unknown direction id, and such packets are
                        // ignored.
                        if (client.field_1687 == null
                                || direction == null
                                || !matches(client, entityId, entityUuid)
                                || !(client.field_1687.method_8469(entityId) instanceof class_1309)) {
                            return;
                        }
                        // Each dodge gets a new generation so it is seen as a fresh visual.
                        int durationTicks = direction == BlackNoirDodgeDirection.BACKWARD ? 13 : 5;
                        DODGE_VISUALS.put(entityId, new DodgeVisualState(
                                direction,
                                ++nextDodgeGeneration,
                                client.field_1687.method_8510() + durationTicks));
                    });
                });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            DODGE_VISUALS.clear();
            nextDodgeGeneration = 0;
            lastSwitchMode = false;
            lastBlocking = false;
            lastForward = false;
            lastSneaking = false;
            blockContextBlockedUntilRelease = false;
        });
    }

    /**
     * Checks the UUID but not expiry; because pruning keeps quiet entries, quiet lasts until a
     * packet clears it or the entity stops matching.
     */
    public static boolean isQuiet(class_1297 entity) {
        NoirVisualState state = STATES.get(entity.method_5628());
        return state != null && state.entityUuid().equals(entity.method_5667()) && state.quiet();
    }

    /**
     * Unlike isQuiet, this also requires the entry to be within its expiry time.
     */
    public static boolean isBlocking(class_1297 entity) {
        NoirVisualState state = STATES.get(entity.method_5628());
        return state != null
                && state.entityUuid().equals(entity.method_5667())
                && state.blocking()
                && isFresh(entity, state);
    }

    /**
     * Matches by entity id alone and returns the visual only while world time is at or before its
     * expiry.
     */
    public static DodgeVisualState getDodgeVisual(class_1297 entity) {
        DodgeVisualState state = DODGE_VISUALS.get(entity.method_5628());
        return state != null
                && entity.method_37908() != null
                && entity.method_37908().method_8510() <= state.expiresAt()
                ? state
                : null;
    }

    /**
     * Returns 0 when the local player has no fresh state.
     */
    public static int dodgeCooldownTicks() {
        NoirVisualState state = localState();
        return state == null ? 0 : state.dodgeCooldownTicks();
    }

    public static int swordBlockCooldownTicks() {
        NoirVisualState state = localState();
        return state == null ? 0 : state.swordBlockCooldownTicks();
    }

    private static NoirVisualState localState() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return null;
        }
        NoirVisualState state = STATES.get(client.field_1724.method_5628());
        return state != null && isFresh(client.field_1724, state) ? state : null;
    }

    /**
     * Expiry is inclusive: a state is still fresh on the tick equal to expiresAt. An entity with
     * no world is never fresh.
     */
    private static boolean isFresh(class_1297 entity, NoirVisualState state) {
        return entity.method_37908() != null
                && entity.method_37908().method_8510() <= state.expiresAt();
    }

    /**
     * True only when the world resolves the id to an entity whose UUID equals the given one; a
     * null client, world or UUID gives false.
     */
    private static boolean matches(class_310 client, int entityId, UUID entityUuid) {
        if (client == null || client.field_1687 == null || entityUuid == null) {
            return false;
        }
        class_1297 entity = client.field_1687.method_8469(entityId);
        return entity != null && entityUuid.equals(entity.method_5667());
    }

    public static boolean isHoldingSword(class_310 client) {
        // Either hand counts, as long as its item is an instance of class_1829.
        return client.field_1724 != null && (client.field_1724.method_6047().method_7909() instanceof class_1829
                || client.field_1724.method_6079().method_7909() instanceof class_1829);
    }

    private static BlackNoirDodgeDirection dodgeDirection(class_310 client) {
        // Keys are checked in a fixed priority: field_1881 gives BACKWARD, then field_1894
        // FORWARD, field_1913 LEFT and field_1849 RIGHT; with none held the dodge goes FORWARD.
        if (client.field_1690.field_1881.method_1434()) {
            return BlackNoirDodgeDirection.BACKWARD;
        }
        if (client.field_1690.field_1894.method_1434()) {
            return BlackNoirDodgeDirection.FORWARD;
        }
        if (client.field_1690.field_1913.method_1434()) {
            return BlackNoirDodgeDirection.LEFT;
        }
        if (client.field_1690.field_1849.method_1434()) {
            return BlackNoirDodgeDirection.RIGHT;
        }
        return BlackNoirDodgeDirection.FORWARD;
    }

    @Environment(EnvType.CLIENT)
    private record NoirVisualState(UUID entityUuid, BlackNoirMode mode, boolean quiet, boolean blocking,
                                   int combatLockTicks, int dodgeCooldownTicks, int swordBlockCooldownTicks,
                                   long expiresAt) {
    }

    @Environment(EnvType.CLIENT)
    public record DodgeVisualState(BlackNoirDodgeDirection direction, long generation, long expiresAt) {
    }
}
