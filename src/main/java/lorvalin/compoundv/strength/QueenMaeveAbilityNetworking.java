/*
 * Holds the packet ids for Queen Maeve abilities and moves their data between client and server.
 * Three receivers turn key press, key release and throw packets into QueenMaeveAbilityManager
 * calls on the server thread. The send methods push energy, ability state and wave effects to
 * players, building a fresh buffer per receiver for every player in the relevant server world.
 * Overloads taking a living owner prepend its entity id and do nothing for a null owner or a
 * non-server world. Wave overloads with an owner use the MOB packet ids, while the world-based
 * ones carry no owner id.
 */
package lorvalin.compoundv.strength;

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

public final class QueenMaeveAbilityNetworking {
    public static final class_2960 PRESS = TheBoysMod.id("queen_maeve_ability_press");
    public static final class_2960 RELEASE = TheBoysMod.id("queen_maeve_ability_release");
    public static final class_2960 THROW = TheBoysMod.id("queen_maeve_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("queen_maeve_ability_state");
    public static final class_2960 GROUND_WAVE = TheBoysMod.id("queen_maeve_ground_wave");
    public static final class_2960 CLAP_WAVE = TheBoysMod.id("queen_maeve_clap_wave");
    public static final class_2960 MOB_GROUND_WAVE = TheBoysMod.id("queen_maeve_mob_ground_wave");
    public static final class_2960 MOB_CLAP_WAVE = TheBoysMod.id("queen_maeve_mob_clap_wave");
    public static final class_2960 ENERGY = TheBoysMod.id("queen_maeve_energy");

    private QueenMaeveAbilityNetworking() {
    }

    public static void registerServerReceivers() {
        // The slot byte (0..255) is read before server.execute, so the scheduled task never
        // touches the buffer.
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player))
                    QueenMaeveAbilityManager.press(player, slot);
            });
        });
        // Release skips the input-lock check that press and throw apply, so a key let go during a
        // lock still reaches the manager.
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            server.execute(() -> QueenMaeveAbilityManager.releaseKey(player, slot));
        });
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player))
                        QueenMaeveAbilityManager.throwGrabbed(player);
                }));
    }

    /**
     * Clamps before sending: energy floors at 0 and maximum at 1, so (-3, 0) goes out as (0.0,
     * 1.0).
     */
    public static void sendEnergy(class_3222 player, double energy, double maximum) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeFloat((float) Math.max(0.0, energy));
        buffer.writeFloat((float) Math.max(1.0, maximum));
        ServerPlayNetworking.send(player, ENERGY, buffer);
    }

    /**
     * Payload: owner id, state ordinal as one byte, target id plus one, then the anchor vector; a
     * target id of -1 goes out as 0.
     */
    public static void broadcastState(class_3222 owner, QueenMaeveAbilityManager.State state,
                                      int targetId, class_243 anchor) {
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1);
            writeVec(buffer, anchor);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }

    /**
     * Same payload as the player overload, for any living owner in a server world.
     */
    public static void broadcastState(class_1309 owner, QueenMaeveAbilityManager.State state,
                                      int targetId, class_243 anchor) {
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1);
            writeVec(buffer, anchor);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }

    /**
     * Ownerless ground wave: center, radius, speed and seed.
     */
    public static void broadcastGroundWave(class_3218 world, class_243 center, double radius,
                                           double speed, long seed) {
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, center);
            buffer.writeDouble(radius);
            buffer.writeDouble(speed);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, GROUND_WAVE, buffer);
        }
    }

    /**
     * Like the world overload, but prefixed with the owner id and sent as MOB_GROUND_WAVE.
     */
    public static void broadcastGroundWave(class_1309 owner, class_243 center, double radius,
                                           double speed, long seed) {
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            writeVec(buffer, center);
            buffer.writeDouble(radius);
            buffer.writeDouble(speed);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, MOB_GROUND_WAVE, buffer);
        }
    }

    /**
     * Ownerless clap wave: origin, direction, range, speed, radius and seed.
     */
    public static void broadcastClapWave(class_3218 world, class_243 origin, class_243 direction,
                                         double range, double speed, double radius, long seed) {
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(radius);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, CLAP_WAVE, buffer);
        }
    }

    /**
     * Like the world overload, but prefixed with the owner id and sent as MOB_CLAP_WAVE.
     */
    public static void broadcastClapWave(class_1309 owner, class_243 origin, class_243 direction,
                                         double range, double speed, double radius, long seed) {
        if (owner == null || !(owner.method_37908() instanceof class_3218 world)) return;
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(radius);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, MOB_CLAP_WAVE, buffer);
        }
    }

    /**
     * Writes the three components as doubles, 24 bytes per vector.
     */
    private static void writeVec(class_2540 buffer, class_243 value) {
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
