/*
 * Mirrors server-reported ability states per entity and forwards four ability keys to the server.
 * A tick hook sends PRESS or RELEASE packets whenever a key changes while "soldier_boy" or
 * "bombsight" is the displayed power. STATE packets fill the shared STATES map through put, and
 * the wave packets pass their geometry to LaserVisionClient's ground-wave and clap-wave effects.
 * Queries read STATES to answer state, grab and lock questions, and handleAttack turns an attack
 * into THROW while GRAB_HELD. Disconnect empties the map and the key memory.
 */
package lorvalin.compoundv.client.soldierboy;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityNetworking;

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

/** Client controls and server-driven state for Soldier Boy. */
@Environment(EnvType.CLIENT)
public final class SoldierBoyAbilityClient {
    /**
     * Keyed by entity id. Only non-IDLE states are stored, because put removes an entry on IDLE.
     */
    private static final Map<Integer, Visual> STATES = new HashMap<>();
    /**
     * Raw key state from the previous tick; index i holds ability key i + 1.
     */
    private static final boolean[] LAST = new boolean[4];

    private SoldierBoyAbilityClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SoldierBoyAbilityClient::tickInput);
        ClientPlayNetworking.registerGlobalReceiver(SoldierBoyAbilityNetworking.STATE, (client, handler, buf, sender) -> {
            int owner = buf.method_10816();
            int ordinal = buf.readUnsignedByte();
            // The target id arrives offset by one, so a sent 0 becomes -1, which getGrabTarget
            // treats as having no target.
            int target = buf.method_10816() - 1;
            var anchor = readVec(buf);
            client.execute(() -> {
                // IDLE is always applied, so an entry is cleared even if its owner has left the
                // world. Other states are stored only when the owner id resolves to a class_1309.
                if (ordinal == SoldierBoyAbilityManager.State.IDLE.ordinal()
                        || client.field_1687 != null && client.field_1687.method_8469(owner) instanceof class_1309) {
                    put(client, owner, ordinal, target, anchor);
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SoldierBoyAbilityNetworking.GROUND_WAVE, (client, handler, buf, sender) -> {
            // The trailing long is read and discarded; only center, radius and speed reach the
            // effect.
            var center = readVec(buf); float radius = (float) buf.readDouble(); float speed = (float) buf.readDouble(); buf.readLong();
            client.execute(() -> LaserVisionClient.receiveHomelanderGroundWave(center, radius, speed));
        });
        ClientPlayNetworking.registerGlobalReceiver(SoldierBoyAbilityNetworking.CLAP_WAVE, (client, handler, buf, sender) -> {
            var origin = readVec(buf); var direction = readVec(buf); float range = (float) buf.readDouble(); float speed = (float) buf.readDouble(); float radius = (float) buf.readDouble(); buf.readLong();
            client.execute(() -> LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius));
        });
        ClientPlayNetworking.registerGlobalReceiver(SoldierBoyAbilityNetworking.MOB_GROUND_WAVE, (client, handler, buf, sender) -> {
            // The mob variants drop the wave unless the caster id resolves to a class_1309 in the
            // loaded world.
            int caster = buf.method_10816(); var center = readVec(buf); float radius = (float) buf.readDouble(); float speed = (float) buf.readDouble(); buf.readLong();
            client.execute(() -> { if (client.field_1687 != null && client.field_1687.method_8469(caster) instanceof class_1309) LaserVisionClient.receiveHomelanderGroundWave(center, radius, speed); });
        });
        ClientPlayNetworking.registerGlobalReceiver(SoldierBoyAbilityNetworking.MOB_CLAP_WAVE, (client, handler, buf, sender) -> {
            int caster = buf.method_10816(); var origin = readVec(buf); var direction = readVec(buf); float range = (float) buf.readDouble(); float speed = (float) buf.readDouble(); float radius = (float) buf.readDouble(); buf.readLong();
            client.execute(() -> { if (client.field_1687 != null && client.field_1687.method_8469(caster) instanceof class_1309) LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius); });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> { STATES.clear(); reset(); });
    }

    /**
     * A null owner or an owner with no entry reports IDLE.
     */
    public static SoldierBoyAbilityManager.State getState(class_1297 owner) { Visual v = owner == null ? null : STATES.get(owner.method_5628()); return v == null ? SoldierBoyAbilityManager.State.IDLE : v.state; }
    /**
     * Returns null when there is no world, no entry, or a target of -1.
     */
    public static class_1297 getGrabTarget(class_1297 owner) { class_310 c = class_310.method_1551(); Visual v = owner == null ? null : STATES.get(owner.method_5628()); return c.field_1687 == null || v == null || v.target < 0 ? null : c.field_1687.method_8469(v.target); }
    public static class_243 getGrabAnchor(class_1297 owner) { Visual v = owner == null ? null : STATES.get(owner.method_5628()); return v == null ? null : v.anchor; }
    /**
     * Movement is locked only in the two ground-wave states.
     */
    public static boolean isMovementLocked() { class_310 c = class_310.method_1551(); if (c.field_1724 == null) return false; Visual v = STATES.get(c.field_1724.method_5628()); return v != null && (v.state == SoldierBoyAbilityManager.State.GROUND_WINDUP || v.state == SoldierBoyAbilityManager.State.GROUND_WAVE); }
    /**
     * Because && binds tighter than ||, the age limit applies only to CLAP_WAVE. Age is world time
     * minus receivedAt, floored at 0, and counts as 0 with no world. Worked example: with
     * clapWindupTicks 10, CLAP_WAVE locks for 20 ticks after it arrives; with 30 or more it never
     * locks.
     */
    public static boolean isActionLocked() { class_310 c = class_310.method_1551(); if (c.field_1724 == null) return false; Visual v = STATES.get(c.field_1724.method_5628()); if (v == null) return false; long age = c.field_1687 == null ? 0L : Math.max(0L, c.field_1687.method_8510() - v.receivedAt); return v.state == SoldierBoyAbilityManager.State.GROUND_WINDUP || v.state == SoldierBoyAbilityManager.State.GROUND_WAVE || v.state == SoldierBoyAbilityManager.State.CLAP_WINDUP || v.state == SoldierBoyAbilityManager.State.CLAP_WAVE && age < Math.max(0, 30 - LaserConfig.current().clapWindupTicks); }

    /**
     * Returns true only when the attack was consumed by sending THROW.
     */
    public static boolean handleAttack() {
        class_310 c = class_310.method_1551();
        if (c.field_1724 != null && getState(c.field_1724) == SoldierBoyAbilityManager.State.GRAB_HELD) {
            ClientPlayNetworking.send(SoldierBoyAbilityNetworking.THROW, PacketByteBufs.empty());
            return true;
        }
        return false;
    }

    private static void tickInput(class_310 c) {
        boolean ownsPhysicalKit = CompoundControlsData.isDisplayedPower("soldier_boy") || CompoundControlsData.isDisplayedPower("bombsight");
        // When the conditions fail, reset clears LAST. A key held while the power is switched on
        // then compares true against false and sends PRESS on the first eligible tick.
        if (c.field_1724 != null && c.method_1562() != null && ownsPhysicalKit) for (int i = 0; i < 4; i++) {
            boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
            // A packet goes out only on a change, carrying the key number 1 to 4 as a byte.
            if (pressed != LAST[i]) { class_2540 buf = PacketByteBufs.create(); buf.writeByte(i + 1); ClientPlayNetworking.send(pressed ? SoldierBoyAbilityNetworking.PRESS : SoldierBoyAbilityNetworking.RELEASE, buf); }
            LAST[i] = pressed;
        } else reset();
    }

    private static void put(class_310 c, int owner, int ordinal, int target, class_243 anchor) {
        // Ordinals past the end of the enum map to IDLE and so remove the entry. The unsigned byte
        // read keeps ordinals from being negative.
        SoldierBoyAbilityManager.State[] values = SoldierBoyAbilityManager.State.values(); SoldierBoyAbilityManager.State state = ordinal < values.length ? values[ordinal] : SoldierBoyAbilityManager.State.IDLE;
        // receivedAt is stamped with the world time, or 0 with no world, and isActionLocked
        // measures the clap-wave age from it.
        if (state == SoldierBoyAbilityManager.State.IDLE) STATES.remove(owner); else STATES.put(owner, new Visual(state, target, anchor, c.field_1687 == null ? 0L : c.field_1687.method_8510()));
    }
    private static class_243 readVec(class_2540 b) { return new class_243(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static void reset() { for (int i = 0; i < LAST.length; i++) LAST[i] = false; }
    @Environment(EnvType.CLIENT)
    private record Visual(SoldierBoyAbilityManager.State state, int target, class_243 anchor, long receivedAt) {}
}
