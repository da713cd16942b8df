/*
 * Keeps a client-side copy of each owner's grab state, target and anchor as sent by the server,
 * and forwards the local player's four ability keys to the server as press and release edges while
 * the displayed power is stormfront. The getters read the copied state; handleAttack turns an
 * attack into a throw request only while the local player's state is GRAB_HELD. Key tracking and
 * the state map are both reset on disconnect.
 */
package lorvalin.compoundv.client.stormfront;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.stormfront.StormfrontGrabNetworking;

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
public final class StormfrontGrabClient {
    /**
     * Keyed by owner entity id; IDLE is never stored, so a missing entry means IDLE.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Last seen raw state of ability slots 1 to 4, where index i holds slot i + 1; it lets
     * tickInput send packets only when a key changes.
     */
    private static final boolean[] LAST = new boolean[4];

    private StormfrontGrabClient() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(StormfrontGrabClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(StormfrontGrabNetworking.STATE,
                (client, handler, buf, sender) -> {
            int owner = buf.method_10816();
            int ordinal = buf.readUnsignedByte();
            // The target arrives offset by one, so a wire value of 0 becomes -1, meaning no
            // target, and 43 becomes entity id 42.
            int target = buf.method_10816() - 1;
            class_243 anchor = readVec(buf);
            // Only the map update is deferred to the client thread; the whole buffer has already
            // been read here.
            client.execute(() -> put(owner, ordinal, target, anchor));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            // Clearing LAST means a key still held when the next session starts is sent as a fresh
            // PRESS.
            reset();
        });
    }

    public static StormfrontGrabManager.State getState(class_1297 owner) {
        Visual v = owner == null ? null : STATES.get(owner.method_5628());
        return v == null ? StormfrontGrabManager.State.IDLE : v.state;
    }

    public static class_1297 getGrabTarget(class_1297 owner) {
        class_310 c = class_310.method_1551();
        Visual v = owner == null ? null : STATES.get(owner.method_5628());
        // Gives null when there is no world, no stored state or no target; the id may also no
        // longer match a loaded entity.
        return c.field_1687 == null || v == null || v.target < 0
                ? null : c.field_1687.method_8469(v.target);
    }

    public static class_243 getGrabAnchor(class_1297 owner) {
        Visual v = owner == null ? null : STATES.get(owner.method_5628());
        return v == null ? null : v.anchor;
    }

    /**
     * Returns true when the attack was turned into a throw request, and false to leave the attack
     * alone.
     */
    public static boolean handleAttack() {
        class_310 c = class_310.method_1551();
        if (c.field_1724 == null || getState(c.field_1724) != StormfrontGrabManager.State.GRAB_HELD) {
            return false;
        }
        ClientPlayNetworking.send(StormfrontGrabNetworking.THROW, PacketByteBufs.empty());
        return true;
    }

    private static void tickInput(class_310 client) {
        // When there is no player, no connection, or another displayed power, all keys count as
        // released, so keys already held when stormfront becomes displayed send a PRESS on the
        // first valid tick.
        if (client.field_1724 == null || client.method_1562() == null
                || !CompoundControlsData.isDisplayedPower("stormfront")) {
            reset();
            return;
        }
        for (int i = 0; i < 4; i++) {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            // Example: slot 2 held on this tick but not the last one sends PRESS with byte 2;
            // while it stays held, nothing is sent; letting go sends RELEASE with byte 2.
            if (pressed != LAST[i]) {
                class_2540 buf = PacketByteBufs.create();
                buf.writeByte(i + 1);
                ClientPlayNetworking.send(pressed ? StormfrontGrabNetworking.PRESS
                        : StormfrontGrabNetworking.RELEASE, buf);
            }
            LAST[i] = pressed;
        }
    }

    private static void put(int owner, int ordinal, int target, class_243 anchor) {
        StormfrontGrabManager.State[] values = StormfrontGrabManager.State.values();
        // The ordinal comes from an unsigned byte (0 to 255); any value past the enum's length
        // falls back to IDLE, which removes the owner's entry.
        StormfrontGrabManager.State state = ordinal < values.length
                ? values[ordinal] : StormfrontGrabManager.State.IDLE;
        if (state == StormfrontGrabManager.State.IDLE) {
            STATES.remove(owner);
        } else {
            STATES.put(owner, new Visual(state, target, anchor));
        }
    }

    private static class_243 readVec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void reset() {
        for (int i = 0; i < LAST.length; i++) {
            LAST[i] = false;
        }
    }

    @Environment(EnvType.CLIENT)
    private record Visual(StormfrontGrabManager.State state, int target, class_243 anchor) {
    }
}
