/*
 * Wires the A-Train ability channels between client and server. Three receivers turn PRESS,
 * RELEASE and THROW packets into calls on ATrainAbilityManager, each run on the server thread
 * through server.execute; PRESS and THROW are dropped while UncontrolledActivationManager reports
 * the player's input as locked. The broadcast methods go the other way and write one STATE or
 * clap-wave packet for each player in the owner's world or the given world, with every vector
 * written as three doubles by writeVec.
 */
package lorvalin.compoundv.speed;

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

public final class ATrainAbilityNetworking {
    public static final class_2960 PRESS = TheBoysMod.id("a_train_ability_press");
    public static final class_2960 RELEASE = TheBoysMod.id("a_train_ability_release");
    public static final class_2960 THROW = TheBoysMod.id("a_train_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("a_train_ability_state");
    public static final class_2960 CLAP_WAVE = TheBoysMod.id("a_train_clap_wave");
    public static final class_2960 CLAP_WAVE_ENTITY = TheBoysMod.id("a_train_clap_wave_entity");

    private ATrainAbilityNetworking() {}

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            // The key is read here on the receiving thread, before server.execute, so the deferred
            // task captures only the int. readUnsignedByte gives a value from 0 to 255.
            int key = buffer.readUnsignedByte();
            server.execute(() -> {
                // The input lock is checked on the server thread when the task runs, not when the
                // packet arrived, so a lock set in between still drops the press.
                if (!UncontrolledActivationManager.isInputLocked(player)) ATrainAbilityManager.press(player, key);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int key = buffer.readUnsignedByte();
            // Release is not gated by isInputLocked, so releaseKey still runs while input is
            // locked.
            server.execute(() -> ATrainAbilityManager.releaseKey(player, key));
        });
        // THROW carries no payload, and nothing is read from the buffer.
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> { if (!UncontrolledActivationManager.isInputLocked(player)) ATrainAbilityManager.throwGrabbed(player); }));
    }

    public static void broadcastState(class_3222 owner, ATrainAbilityManager.State state, int targetId, class_243 origin) {
        // A fresh buffer is built inside the loop for each receiver in the owner's world, so no
        // buffer is reused across sends.
        for (class_3222 receiver : owner.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            // The State ordinal goes out as a single byte, so reordering or inserting State
            // constants changes the values on the wire.
            buffer.writeByte(state.ordinal());
            // The id is shifted up by one: a targetId of -1 is written as 0 and 12 as 13, so a
            // reader recovers it by subtracting one.
            buffer.method_10804(targetId + 1);
            writeVec(buffer, origin);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }

    /** Same state packet as for players, sent for any living owner. */
    public static void broadcastState(class_1309 owner, ATrainAbilityManager.State state, int targetId, class_243 origin) {
        // The cast requires the owner to be in a class_3218 world. Any other world type throws
        // ClassCastException before anything is sent.
        for (class_3222 receiver : ((class_3218) owner.method_37908()).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            buffer.writeByte(state.ordinal());
            buffer.method_10804(targetId + 1);
            writeVec(buffer, origin);
            ServerPlayNetworking.send(receiver, STATE, buffer);
        }
    }

    public static void broadcastClapWave(class_3218 world, class_243 origin, class_243 direction, double range, double speed,
            double crest, long seed) {
        // Network order is:
        // double x/y/z origin, double x/y/z direction, double range, double speed, double crest, long seed.
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(crest);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, CLAP_WAVE, buffer);
        }
    }

    /** Tags the wave payload with the owning entity's id. */
    public static void broadcastClapWave(class_1309 owner, class_243 origin, class_243 direction, double range, double speed,
            double crest, long seed) {
        for (class_3222 receiver : ((class_3218) owner.method_37908()).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(owner.method_5628());
            // Same field order as the world-wide wave after the entity id.
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.writeDouble(range);
            buffer.writeDouble(speed);
            buffer.writeDouble(crest);
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, CLAP_WAVE_ENTITY, buffer);
        }
    }

    /**
     * Writes field_1352, field_1351 and field_1350 as three doubles, in that order. Every vector
     * in these packets uses this layout, so origin and direction take 24 bytes each.
     */
    private static void writeVec(class_2540 buffer, class_243 value) {
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
