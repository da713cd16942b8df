/*
 * Defines the Homelander packet ids, registers the three client-to-server receivers and writes the
 * server-to-client broadcasts. Each receiver reads its buffer inside the callback and hands the
 * work to server.execute. Press and grab-throw are dropped there while the player's input is
 * locked, but release is not. Every broadcast builds a new buffer for each player in the owner's
 * world. The wave methods come in world and owner forms; the owner forms prepend the entity id and
 * use the MOB_ channels.
 */
package lorvalin.compoundv.homelander;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Owns the Homelander payload IDs, matching server receivers, and the
 * state/VFX broadcasts.
 */
public final class HomelanderNetworking {
    public static final class_2960 ABILITY_PRESS = TheBoysMod.id("homelander_ability_press");
    public static final class_2960 ABILITY_RELEASE = TheBoysMod.id("homelander_ability_release");
    public static final class_2960 GRAB_THROW = TheBoysMod.id("homelander_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("homelander_ability_state");
    public static final class_2960 GROUND_WAVE = TheBoysMod.id("homelander_ground_wave");
    public static final class_2960 CLAP_WAVE = TheBoysMod.id("homelander_clap_wave");
    /** Mob-cast channels also carry the owner's entity id. */
    public static final class_2960 MOB_GROUND_WAVE = TheBoysMod.id("homelander_mob_ground_wave");
    public static final class_2960 MOB_CLAP_WAVE = TheBoysMod.id("homelander_mob_clap_wave");

    private HomelanderNetworking() {}

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(ABILITY_PRESS, (server, player, handler, buffer, sender) -> {
            // Read inside the callback; the task given to server.execute captures only the int,
            // not the buffer.
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                // Ignored while UncontrolledActivationManager reports this player's input as
                // locked.
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    HomelanderAbilityManager.press(player, slot);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ABILITY_RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            // Releases skip the input lock, so a key pressed before the lock can still be
            // released.
            server.execute(() -> HomelanderAbilityManager.releaseKey(player, slot));
        });
        // The throw request carries no payload.
        ServerPlayNetworking.registerGlobalReceiver(GRAB_THROW, (server, player, handler, buffer, sender) -> {
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    HomelanderAbilityManager.throwGrabbed(player);
                }
            });
        });
    }

    /**
     * Layout: owner entity id, state ordinal byte, targetId + 1, then anchor x, y and z as
     * doubles; for example, a targetId of -1 goes out as 0.
     */
    public static void broadcastState(class_3222 owner, HomelanderAbilityState state, int targetId, class_243 anchor) {
        for (class_3222 viewer : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            // Shifted by one so that 0 means "no target".
            buffer.method_10804(targetId + 1);
            buffer.writeDouble(anchor.field_1352);
            buffer.writeDouble(anchor.field_1351);
            buffer.writeDouble(anchor.field_1350);
            ServerPlayNetworking.send(viewer, STATE, buffer);
        }
    }

    public static void broadcastState(class_1309 owner, HomelanderAbilityState state, int targetId, class_243 anchor) {
        // Same STATE layout as the class_3222 overload, but the world comes from the entity, and
        // the method returns quietly for null or a world that is not a class_3218.
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1);
            writeVec(buffer, anchor);
            ServerPlayNetworking.send(viewer, STATE, buffer);
        }
    }

    /**
     * Payload: center x, y and z, then radius, speed and seed, with no owner id, unlike
     * MOB_GROUND_WAVE.
     */
    public static void broadcastGroundWave(class_3218 world, class_243 center, double radius, double speed, long seed) {
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, center);
            buffer.writeDouble(radius);
            buffer.writeDouble(speed);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(viewer, GROUND_WAVE, buffer);
        }
    }

    /**
     * Writes the ground-wave payload with the owner's entity id in front and sends it on
     * MOB_GROUND_WAVE.
     */
    public static void broadcastGroundWave(class_1309 owner, class_243 center, double radius, double speed, long seed) {
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            writeVec(buffer, center);
            buffer.writeDouble(radius);
            buffer.writeDouble(speed);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(viewer, MOB_GROUND_WAVE, buffer);
        }
    }

    /**
     * Payload: origin vector, direction vector, then range, speed, radius and seed.
     */
    public static void broadcastClapWave(class_3218 world, class_243 origin, class_243 direction, double range,
            double speed, double radius, long seed) {
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(radius);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(viewer, CLAP_WAVE, buffer);
        }
    }

    public static void broadcastClapWave(class_1309 owner, class_243 origin, class_243 direction, double range,
            double speed, double radius, long seed) {
        // The owner's entity id comes first, then the same layout as CLAP_WAVE, sent on
        // MOB_CLAP_WAVE.
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(radius);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(viewer, MOB_CLAP_WAVE, buffer);
        }
    }

    /**
     * Writes x, y and z in that order, the same order the STATE overload for class_3222 writes
     * them inline.
     */
    private static void writeVec(class_2540 buffer, class_243 value) {
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
