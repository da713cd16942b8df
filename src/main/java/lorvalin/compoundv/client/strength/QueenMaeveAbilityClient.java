/*
 * Mirrors the server's ability state for a power on the client and turns key input into press and
 * release packets. Each client tick tickInput compares four ability slots with LAST and sends
 * PRESS or RELEASE only on a change, and only while a local player, a connection and the displayed
 * power are all present. STATE packets fill STATES keyed by entity id, which getState,
 * getGrabTarget, getGrabAnchor and the lock checks read; ENERGY packets set the resource values,
 * and wave packets are forwarded to LaserVisionClient. Disconnecting clears the states, the key
 * memory and the resource values, and register must run before any of this works.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class QueenMaeveAbilityClient {

    /**
     * Entity id to latest non-idle state; an IDLE update removes the entry, so a missing entry
     * means IDLE.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Last sent pressed state for slots 1 to 4, held at indexes 0 to 3.
     */
    private static final boolean[] LAST = new boolean[4];
    /**
     * These defaults of 100 are restored on disconnect.
     */
    private static float resourceEnergy = 100f;
    private static float resourceMaximum = 100f;

    private QueenMaeveAbilityClient() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(QueenMaeveAbilityClient::tickInput);

        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.STATE,
            (client, handler, buf, sender) -> {
                // Every field is read here on the receiving thread, and only plain values are
                // captured by the client.execute lambda, which runs later on the client thread.
                int owner = buf.method_10816();
                int ordinal = buf.readUnsignedByte();
                // Target is sent shifted by one, so 0 on the wire becomes -1, meaning no target;
                // getGrabTarget ignores negative ids.
                int target = buf.method_10816() - 1;
                class_243 anchor = readVec(buf);
                client.execute(() -> {
                    // IDLE is applied even when the owner is not loaded, so a removal is never
                    // lost; other states are kept only for owners that resolve to a class_1309 in
                    // the current world.
                    if (ordinal == QueenMaeveAbilityManager.State.IDLE.ordinal()
                        || client.field_1687 != null && client.field_1687.method_8469(owner) instanceof class_1309) {
                        put(client, owner, ordinal, target, anchor);
                    }
                });
            });

        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.ENERGY,
            (client, handler, buf, sender) -> {
                float energy = buf.readFloat();
                float maximum = buf.readFloat();
                client.execute(() -> {
                    // Energy is floored at 0 and the maximum at 1, so a ratio of energy over
                    // maximum never divides by zero.
                    resourceEnergy = Math.max(0f, energy);
                    resourceMaximum = Math.max(1f, maximum);
                });
            });

        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.GROUND_WAVE,
            (client, handler, buf, sender) -> {
                class_243 center = readVec(buf);
                float radius = (float) buf.readDouble();
                float speed = (float) buf.readDouble();
                buf.readLong();
                client.execute(() -> LaserVisionClient.receiveHomelanderGroundWave(center, radius, speed));
            });

        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.CLAP_WAVE,
            (client, handler, buf, sender) -> {
                class_243 origin = readVec(buf);
                class_243 direction = readVec(buf);
                float range = (float) buf.readDouble();
                float speed = (float) buf.readDouble();
                float radius = (float) buf.readDouble();
                buf.readLong();
                client.execute(() -> LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius));
            });

        // Mob-cast shockwaves: shown only when the caster id resolves to a living entity on this client.
        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.MOB_GROUND_WAVE,
            (client, handler, buf, sender) -> {
                int casterId = buf.method_10816();
                class_243 center = readVec(buf);
                float radius = (float) buf.readDouble();
                float speed = (float) buf.readDouble();
                buf.readLong();
                client.execute(() -> {
                    if (client.field_1687 != null && client.field_1687.method_8469(casterId) instanceof class_1309) {
                        LaserVisionClient.receiveHomelanderGroundWave(center, radius, speed);
                    }
                });
            });

        ClientPlayNetworking.registerGlobalReceiver(QueenMaeveAbilityNetworking.MOB_CLAP_WAVE,
            (client, handler, buf, sender) -> {
                int casterId = buf.method_10816();
                class_243 origin = readVec(buf);
                class_243 direction = readVec(buf);
                float range = (float) buf.readDouble();
                float speed = (float) buf.readDouble();
                float radius = (float) buf.readDouble();
                buf.readLong();
                client.execute(() -> {
                    if (client.field_1687 != null && client.field_1687.method_8469(casterId) instanceof class_1309) {
                        LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius);
                    }
                });
            });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            // reset clears LAST, so a key still held after reconnecting sends a fresh PRESS.
            reset();
            resourceMaximum = 100f;
            resourceEnergy = 100f;
        });
    }

    public static float resourceEnergy() { return resourceEnergy; }
    public static float resourceMaximum() { return resourceMaximum; }

    /**
     * Null owners and owners with no entry both read as IDLE.
     */
    public static QueenMaeveAbilityManager.State getState(class_1297 owner) {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? QueenMaeveAbilityManager.State.IDLE : visual.state;
    }

    /**
     * Null when there is no world, no entry, a negative target, or the target id no longer
     * resolves.
     */
    public static class_1297 getGrabTarget(class_1297 owner) {
        class_310 client = class_310.method_1551();
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return client.field_1687 != null && visual != null && visual.target >= 0
            ? client.field_1687.method_8469(visual.target) : null;
    }

    public static class_243 getGrabAnchor(class_1297 owner) {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? null : visual.anchor;
    }

    /**
     * Only the ground windup and ground wave states lock movement of the local player.
     */
    public static boolean isMovementLocked() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return false;
        Visual visual = STATES.get(client.field_1724.method_5628());
        if (visual == null) return false;
        return visual.state == QueenMaeveAbilityManager.State.GROUND_WINDUP
            || visual.state == QueenMaeveAbilityManager.State.GROUND_WAVE;
    }

    public static boolean isActionLocked() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return false;
        Visual visual = STATES.get(client.field_1724.method_5628());
        if (visual == null) return false;
        // Ticks since the STATE packet arrived, clamped at 0, and 0 when there is no world.
        long ticks = client.field_1687 == null ? 0
            : Math.max(0L, client.field_1687.method_8510() - visual.receivedAt);
        // && binds tighter than ||, so the time limit applies only to CLAP_WAVE: with
        // clapWindupTicks 10 the clap wave locks actions for its first 20 ticks, and with 30 or
        // more it does not lock at all; the other three states lock for as long as they last.
        return visual.state == QueenMaeveAbilityManager.State.GROUND_WINDUP
            || visual.state == QueenMaeveAbilityManager.State.GROUND_WAVE
            || visual.state == QueenMaeveAbilityManager.State.CLAP_WINDUP
            || visual.state == QueenMaeveAbilityManager.State.CLAP_WAVE
                && ticks < Math.max(0, 30 - LaserConfig.current().clapWindupTicks);
    }

    /**
     * Turns an attack into a THROW request while the local player is in GRAB_HELD; true tells the
     * caller the attack was handled here.
     */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null
            && getState(client.field_1724) == QueenMaeveAbilityManager.State.GRAB_HELD) {
            ClientPlayNetworking.send(QueenMaeveAbilityNetworking.THROW, PacketByteBufs.empty());
            return true;
        }
        return false;
    }

    private static void tickInput(class_310 client) {
        // When the player, connection or displayed power is missing, LAST is cleared without
        // sending anything, so a key still down when input resumes produces a PRESS.
        if (client.field_1724 == null || client.method_1562() == null
            || !CompoundControlsData.isDisplayedPower("queen_maeve")) {
            reset();
            return;
        }
        // Slots go out as bytes 1 to 4: holding slot 2 sends one PRESS with byte 2, nothing on the
        // following ticks, then one RELEASE when let go.
        for (int i = 0; i < 4; i++) {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            if (pressed != LAST[i]) {
                class_2540 buf = PacketByteBufs.create();
                buf.writeByte(i + 1);
                ClientPlayNetworking.send(pressed ? QueenMaeveAbilityNetworking.PRESS
                    : QueenMaeveAbilityNetworking.RELEASE, buf);
            }
            LAST[i] = pressed;
        }
    }

    private static void put(class_310 client, int owner, int ordinal, int target, class_243 anchor) {
        QueenMaeveAbilityManager.State[] values = QueenMaeveAbilityManager.State.values();
        // An ordinal past the end of State values falls back to IDLE, which removes the entry just
        // like an explicit IDLE.
        QueenMaeveAbilityManager.State state = ordinal < values.length
            ? values[ordinal] : QueenMaeveAbilityManager.State.IDLE;
        if (state == QueenMaeveAbilityManager.State.IDLE) {
            STATES.remove(owner);
        } else {
            // receivedAt is the world's method_8510 on arrival, or 0 without a world;
            // isActionLocked measures the clap wave window from it.
            STATES.put(owner, new Visual(state, target, anchor,
                client.field_1687 == null ? 0L : client.field_1687.method_8510()));
        }
    }

    private static class_243 readVec(class_2540 buf) {
        // Reads x, y and z as three doubles in that order; every vector in these packets is read
        // this way.
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void reset() {
        for (int i = 0; i < LAST.length; i++) LAST[i] = false;
    }

    @Environment(EnvType.CLIENT)
    private record Visual(QueenMaeveAbilityManager.State state, int target, class_243 anchor, long receivedAt) {}
}
