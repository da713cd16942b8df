/*
 * Client half of the Starlight grab. It forwards raw presses of ability keys 1 to 4 to the server
 * as PRESS and RELEASE packets, and keeps the grab state the server broadcasts for each owning
 * entity. STATE packets are decoded on the network thread and stored per owner on the client
 * thread; getState, getGrabTarget and getGrabAnchor read those entries. handleAttack turns an
 * attack into THROW while the local player holds a grab, and disconnecting clears everything.
 */
package lorvalin.compoundv.client.starlight;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.starlight.StarlightGrabNetworking;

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
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class StarlightGrabClient {
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Last sent pressed state for ability slots 1 to 4 (indices 0 to 3), so packets go out only
     * when a key changes state.
     */
    private static final boolean[] LAST = new boolean[4];

    private StarlightGrabClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(StarlightGrabClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(StarlightGrabNetworking.STATE, (client, handler, buf, response) -> {
            // Read order must match the server's writer: owner id, state ordinal, then the target
            // id stored one higher, so a 0 means no target and becomes -1, then the anchor as
            // three doubles.
            int owner = buf.method_10816();
            int ordinal = buf.readUnsignedByte();
            int target = buf.method_10816() - 1;
            class_243 anchor = readVec(buf);
            // The buffer is fully decoded before the hand-off, so only plain values cross to the
            // client thread, where STATES is modified.
            client.execute(() -> put(owner, ordinal, target, anchor));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            reset();
        });
    }

    public static StarlightGrabManager.State getState(class_1297 owner) {
        Visual state = owner == null ? null : STATES.get(owner.method_5628());
        return state == null ? StarlightGrabManager.State.IDLE : state.state;
    }

    public static class_1297 getGrabTarget(class_1297 owner) {
        class_310 client = class_310.method_1551();
        Visual state = owner == null ? null : STATES.get(owner.method_5628());
        return client.field_1687 == null || state == null || state.target < 0 ? null : client.field_1687.method_8469(state.target);
    }

    public static class_243 getGrabAnchor(class_1297 owner) {
        Visual state = owner == null ? null : STATES.get(owner.method_5628());
        return state == null ? null : state.anchor;
    }

    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        // Returns true only when THROW was sent, telling the caller the attack was consumed.
        if (client.field_1724 == null || getState(client.field_1724) != StarlightGrabManager.State.GRAB_HELD) {
            return false;
        }
        ClientPlayNetworking.send(StarlightGrabNetworking.THROW, PacketByteBufs.empty());
        return true;
    }

    private static void tickInput(class_310 client) {
        if (client.field_1724 == null || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("starlight")) {
            // Clearing LAST means a key still held when the power is displayed again is sent as a
            // fresh PRESS.
            reset();
            return;
        }
        for (int i = 0; i < 4; i++) {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            if (pressed != LAST[i]) {
                class_2540 buf = PacketByteBufs.create();
                buf.writeByte(i + 1);
                ClientPlayNetworking.send(pressed ? StarlightGrabNetworking.PRESS : StarlightGrabNetworking.RELEASE, buf);
            }
            LAST[i] = pressed;
        }
    }

    private static void put(int owner, int ordinal, int target, class_243 anchor) {
        StarlightGrabManager.State[] values = StarlightGrabManager.State.values();
        // An unknown ordinal falls back to IDLE, and IDLE removes the owner's entry instead of
        // storing it, so getState reports IDLE either way.
        StarlightGrabManager.State state = ordinal < values.length ? values[ordinal] : StarlightGrabManager.State.IDLE;
        if (state == StarlightGrabManager.State.IDLE) STATES.remove(owner);
        else STATES.put(owner, new Visual(state, target, anchor));
    }

    private static class_243 readVec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void reset() {
        for (int i = 0; i < 4; i++) LAST[i] = false;
    }

    @Environment(EnvType.CLIENT)
    private record Visual(StarlightGrabManager.State state, int target, class_243 anchor) {
    }
}
