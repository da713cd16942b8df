/*
 * Keeps each owner's grab state, target id and anchor from server packets, and sends grab key
 * presses and releases to the server. STATE packets are decoded on the network thread and applied
 * on the client thread. An IDLE state removes the owner's entry, so lookups that find no entry
 * report IDLE. Each client tick compares ability keys 1 to 4 against the previous tick while
 * either power is displayed. handleAttack lets the caller turn an attack into a throw while a grab
 * is held.
 */
package lorvalin.compoundv.client.blacknoir;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blacknoir.BlackNoirGrabNetworking;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;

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

/** Client mirror of Black Noir's grab states, plus forwarding of grab input to the server. */
@Environment(EnvType.CLIENT)
public final class BlackNoirGrabClient {
    /**
     * Keyed by owner entity id; holds only non-IDLE states.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Previous raw pressed state of ability keys 1 to 4, indexed 0 to 3.
     */
    private static final boolean[] LAST = new boolean[4];

    private BlackNoirGrabClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(BlackNoirGrabClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(
                BlackNoirGrabNetworking.STATE,
                (client, handler, buffer, sender) -> {
                    int owner = buffer.method_10816();
                    int ordinal = buffer.readUnsignedByte();
                    // The target is sent plus one so that 0 can mean no target; after subtracting,
                    // no target is -1.
                    int target = buffer.method_10816() - 1;
                    class_243 anchor = readVec(buffer);
                    // Decoded values are captured here, and the map is changed only on the client
                    // thread.
                    client.execute(() -> put(owner, ordinal, target, anchor));
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            STATES.clear();
            reset();
        });
    }

    public static BlackNoirGrabManager.State getState(class_1297 owner) {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? BlackNoirGrabManager.State.IDLE : visual.state;
    }

    /**
     * Returns null when there is no world, no entry or no target; otherwise it looks up the stored
     * id, which can itself resolve to null.
     */
    public static class_1297 getGrabTarget(class_1297 owner) {
        class_310 client = class_310.method_1551();
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return client.field_1687 == null || visual == null || visual.target < 0
                ? null : client.field_1687.method_8469(visual.target);
    }

    /** The anchor position sent with the owner's latest grab state. */
    public static class_243 getGrabAnchor(class_1297 owner) {
        Visual visual = owner == null ? null : STATES.get(owner.method_5628());
        return visual == null ? null : visual.anchor;
    }

    /**
     * Returns true after sending THROW when the local player is holding a grab, telling the caller
     * the attack was used up; returns false otherwise.
     */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && getState(client.field_1724) == BlackNoirGrabManager.State.GRAB_HELD) {
            ClientPlayNetworking.send(BlackNoirGrabNetworking.THROW, PacketByteBufs.empty());
            return true;
        }
        return false;
    }

    private static void tickInput(class_310 client) {
        if (client.field_1724 == null || client.method_1562() == null
                || (!CompoundControlsData.isDisplayedPower("black_noir")
                && !CompoundControlsData.isDisplayedPower("blindspot"))) {
            // Clearing the flags means any key still held when the power becomes displayed again
            // is sent as a fresh PRESS.
            reset();
            return;
        }
        for (int i = 0; i < 4; i++) {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            // A change sends PRESS or RELEASE with the 1-based key index; an unchanged key sends
            // nothing.
            if (pressed != LAST[i]) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeByte(i + 1);
                ClientPlayNetworking.send(pressed ? BlackNoirGrabNetworking.PRESS
                        : BlackNoirGrabNetworking.RELEASE, buffer);
            }
            LAST[i] = pressed;
        }
    }

    private static void put(int owner, int ordinal, int target, class_243 anchor) {
        BlackNoirGrabManager.State[] values = BlackNoirGrabManager.State.values();
        // An ordinal past the end of the enum is treated as IDLE, which removes the owner's entry.
        BlackNoirGrabManager.State state = ordinal < values.length
                ? values[ordinal] : BlackNoirGrabManager.State.IDLE;
        if (state == BlackNoirGrabManager.State.IDLE) STATES.remove(owner);
        else STATES.put(owner, new Visual(state, target, anchor));
    }

    private static class_243 readVec(class_2540 buffer) {
        // Three doubles, read in the same order the server writes them.
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    private static void reset() {
        for (int i = 0; i < LAST.length; i++) LAST[i] = false;
    }

    @Environment(EnvType.CLIENT)
    private record Visual(BlackNoirGrabManager.State state, int target, class_243 anchor) {
    }
}
