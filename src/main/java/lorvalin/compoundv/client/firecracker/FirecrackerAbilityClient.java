/*
 * Keeps a client-side map from entity id to the latest firecracker state sent by the server. Each
 * tick it also turns the two ability keys into request packets. The state receiver decodes the
 * packet on the network thread and hands only the decoded values to the client thread, which
 * applies them through put. The getters read that map and fall back to IDLE or null. A disconnect
 * clears both the map and the remembered key states.
 */
package lorvalin.compoundv.client.firecracker;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.firecracker.FirecrackerNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Mirrors firecracker state received from the server and forwards the ability keys while
 * firecracker is the displayed power. Outside that loadout the key state is reset and nothing is sent.
 */
@Environment(EnvType.CLIENT)
public final class FirecrackerAbilityClient {
    /**
     * Written only by put on the client thread. Idle entities have no entry.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Key states from the previous tick: slot 0 for spark, slot 1 for grab.
     */
    private static final boolean[] LAST = new boolean[4];

    private FirecrackerAbilityClient() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(FirecrackerAbilityClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(FirecrackerNetworking.STATE, (client, handler, buf, sender) -> {
            // The reads must follow the server's write order: var-int owner, unsigned-byte state
            // ordinal, var-int target, then three anchor doubles. The target is sent one higher,
            // so a 0 decodes to -1, meaning no target.
            int owner = buf.method_10816(); int ordinal = buf.readUnsignedByte();
            int target = buf.method_10816() - 1;
            class_243 anchor = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            client.execute(() -> put(client, owner, ordinal, target, anchor));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { STATES.clear(); reset(); });
    }

    public static FirecrackerManager.State getState(class_1297 entity) {
        Visual visual = entity == null ? null : STATES.get(entity.method_5628());
        return visual == null ? FirecrackerManager.State.IDLE : visual.state;
    }

    public static class_1297 getGrabTarget(class_1297 entity) {
        class_310 client = class_310.method_1551();
        Visual visual = entity == null ? null : STATES.get(entity.method_5628());
        // Returns null when there is no world, no state for the entity, or a negative target id.
        return client.field_1687 == null || visual == null || visual.target < 0 ? null : client.field_1687.method_8469(visual.target);
    }

    public static class_243 getGrabAnchor(class_1297 entity) {
        Visual visual = entity == null ? null : STATES.get(entity.method_5628());
        return visual == null ? null : visual.anchor;
    }

    /** Sends a throw request while the local player is holding a grab; returns whether it did. */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        // Only the local player's GRAB_HELD state turns an attack into a throw. Otherwise the
        // caller keeps its normal handling.
        if (client.field_1724 == null || getState(client.field_1724) != FirecrackerManager.State.GRAB_HELD) return false;
        ClientPlayNetworking.send(FirecrackerNetworking.GRAB_THROW, PacketByteBufs.empty());
        return true;
    }

    private static void tickInput(class_310 client) {
        if (client.field_1724 == null || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("firecracker")) { reset(); return; }
        boolean spark = PowerKeyBindings.isAbilityRawPressed(1);
        // Spark fires only on the press edge, not while the key is held.
        if (spark && !LAST[0]) ClientPlayNetworking.send(FirecrackerNetworking.SPARK, PacketByteBufs.empty());
        LAST[0] = spark;
        boolean grab = PowerKeyBindings.isAbilityRawPressed(2);
        // Grab reports both edges: press when the key goes down, release when it comes up.
        if (grab != LAST[1]) ClientPlayNetworking.send(grab ? FirecrackerNetworking.GRAB_PRESS : FirecrackerNetworking.GRAB_RELEASE, PacketByteBufs.empty());
        LAST[1] = grab;
    }

    private static void put(class_310 client, int owner, int ordinal, int target, class_243 anchor) {
        FirecrackerManager.State[] values = FirecrackerManager.State.values();
        // An ordinal outside the enum is treated as IDLE, which removes the entry.
        FirecrackerManager.State state = ordinal < values.length ? values[ordinal] : FirecrackerManager.State.IDLE;
        if (state == FirecrackerManager.State.IDLE) STATES.remove(owner); else STATES.put(owner, new Visual(state, target, anchor));
    }

    private static void reset() { for (int i = 0; i < LAST.length; i++) LAST[i] = false; }

    @Environment(EnvType.CLIENT)
    private record Visual(FirecrackerManager.State state, int target, class_243 anchor) {}
}
