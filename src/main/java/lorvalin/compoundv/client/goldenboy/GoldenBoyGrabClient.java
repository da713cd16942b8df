/*
 * Keeps the client's copy of each entity's grab state and sends grab input to the server. A
 * per-tick handler sends a PRESS packet on each new press of the ability key, and handleAttack
 * sends THROW while the local player holds a grab. STATE packets from the server fill STATES,
 * which the getters read to report the state, target and anchor for any entity. Disconnect clears
 * everything.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabManager;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabNetworking;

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

@Environment(EnvType.CLIENT)
public final class GoldenBoyGrabClient {
    /**
     * Keyed by entity id; only non-IDLE states are stored, so a missing key means IDLE.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();

    /**
     * Key state seen on the previous tick, used to detect a fresh press.
     */
    private static boolean pressed;

    private GoldenBoyGrabClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(GoldenBoyGrabClient::tickInput);

        ClientPlayNetworking.registerGlobalReceiver(GoldenBoyGrabNetworking.STATE, (client, handler, buffer, response) -> {
            // The target id arrives shifted by one, so that 0 encodes "no target", which becomes
            // -1 here.
            int ownerId = buffer.method_10816();
            int stateId = buffer.readUnsignedByte();
            int targetId = buffer.method_10816() - 1;
            class_243 anchor = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            // Packet fields are read right away on the networking thread, but the map is only
            // changed on the client thread through execute.
            client.execute(() -> put(ownerId, stateId, targetId, anchor));
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clearing on disconnect drops the states of entities from the old world, whose ids
            // could otherwise match entities in the next one. It also resets the key so the first
            // press afterwards counts.
            STATES.clear();
            pressed = false;
        });
    }

    public static GoldenBoyGrabManager.State getState(class_1297 entity) {
        Visual visual = entity == null ? null : STATES.get(entity.method_5628());
        return visual == null ? GoldenBoyGrabManager.State.IDLE : visual.state;
    }

    /**
     * Returns null when no world is loaded, the holder has no entry, or the stored target is -1.
     * Otherwise the id is looked up in the current world, which can itself give null if that
     * entity isn't present.
     */
    public static class_1297 getGrabTarget(class_1297 holder) {
        class_310 client = class_310.method_1551();
        Visual visual = holder == null ? null : STATES.get(holder.method_5628());
        return client.field_1687 == null || visual == null || visual.target < 0
                ? null
                : client.field_1687.method_8469(visual.target);
    }

    public static class_243 getGrabAnchor(class_1297 holder) {
        Visual visual = holder == null ? null : STATES.get(holder.method_5628());
        return visual == null ? null : visual.anchor;
    }

    /**
     * Returns true only when the local player's state is GRAB_HELD and a THROW packet was sent;
     * otherwise it returns false and sends nothing.
     */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || getState(client.field_1724) != GoldenBoyGrabManager.State.GRAB_HELD) {
            return false;
        }
        ClientPlayNetworking.send(GoldenBoyGrabNetworking.THROW, PacketByteBufs.empty());
        return true;
    }

    private static void tickInput(class_310 client) {
        boolean available = client.field_1724 != null
                && client.method_1562() != null
                && CompoundControlsData.isDisplayedPower("golden_boy")
                && client.field_1724.method_5805()
                && client.field_1755 == null
                && client.method_1569()
                && !CompoundControlsData.hasSevereToxicityPenalty();
        // When any availability check fails, down is forced false, so once the checks pass again a
        // key that is still held counts as a new press and sends PRESS.
        boolean down = available && PowerKeyBindings.isAbilityRawPressed(3);
        if (down && !pressed) {
            ClientPlayNetworking.send(GoldenBoyGrabNetworking.PRESS, PacketByteBufs.empty());
        }
        pressed = down;
    }

    private static void put(int ownerId, int stateId, int targetId, class_243 anchor) {
        GoldenBoyGrabManager.State[] states = GoldenBoyGrabManager.State.values();
        // An unknown state id falls back to IDLE, which removes the entry instead of storing an
        // invalid state.
        GoldenBoyGrabManager.State state = stateId < states.length ? states[stateId] : GoldenBoyGrabManager.State.IDLE;
        if (state == GoldenBoyGrabManager.State.IDLE) {
            STATES.remove(ownerId);
        } else {
            STATES.put(ownerId, new Visual(state, targetId, anchor));
        }
    }

    @Environment(EnvType.CLIENT)
    private record Visual(GoldenBoyGrabManager.State state, int target, class_243 anchor) {
    }
}
