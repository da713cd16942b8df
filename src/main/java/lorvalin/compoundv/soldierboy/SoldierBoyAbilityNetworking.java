/*
 * Defines the packet ids for Soldier Boy ability input and effects, handles the three client input
 * packets on the server, and sends state and wave packets to every player in the owner's world.
 * The receivers read the slot byte in the handler and then queue the work with server.execute.
 * Press and throw are dropped there while UncontrolledActivationManager reports the input as
 * locked. Each broadcast builds a fresh buffer for each receiver, and the order of writes in each
 * method sets that packet's layout.
 */
package lorvalin.compoundv.soldierboy;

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

public final class SoldierBoyAbilityNetworking {
    /**
     * PRESS and RELEASE carry one unsigned byte for the slot, and THROW carries no data.
     */
    public static final class_2960 PRESS = TheBoysMod.id("soldier_boy_ability_press");
    public static final class_2960 RELEASE = TheBoysMod.id("soldier_boy_ability_release");
    public static final class_2960 THROW = TheBoysMod.id("soldier_boy_grab_throw");
    public static final class_2960 STATE = TheBoysMod.id("soldier_boy_ability_state");
    /**
     * GROUND_WAVE and CLAP_WAVE carry no owner, while the MOB_ variants put the owner's
     * method_5628 value first.
     */
    public static final class_2960 GROUND_WAVE = TheBoysMod.id("soldier_boy_ground_wave");
    public static final class_2960 CLAP_WAVE = TheBoysMod.id("soldier_boy_clap_wave");
    public static final class_2960 MOB_GROUND_WAVE = TheBoysMod.id("soldier_boy_mob_ground_wave");
    public static final class_2960 MOB_CLAP_WAVE = TheBoysMod.id("soldier_boy_mob_clap_wave");

    private SoldierBoyAbilityNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(PRESS, (server, player, handler, buffer, sender) -> {
            // The slot is read before the task is queued, so the queued task only needs the int,
            // which falls in 0..255.
            int slot = buffer.readUnsignedByte();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    SoldierBoyAbilityManager.press(player, slot);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(RELEASE, (server, player, handler, buffer, sender) -> {
            int slot = buffer.readUnsignedByte();
            // Release skips the input-lock check, so a key released while input is locked still
            // reaches releaseKey.
            server.execute(() -> SoldierBoyAbilityManager.releaseKey(player, slot));
        });
        ServerPlayNetworking.registerGlobalReceiver(THROW, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        SoldierBoyAbilityManager.throwGrabbed(player);
                    }
                }));
    }

    /**
     * Layout: owner's method_5628 value, state ordinal as one byte, targetId + 1, then the anchor
     * as three doubles; a targetId of -1 is written as 0.
     */
    public static void broadcastState(
            class_3222 owner,
            SoldierBoyAbilityManager.State state,
            int targetId,
            class_243 anchor
    ) {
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
     * Same packet as the player overload for any class_1309 owner; it sends nothing when owner is
     * null or its method_37908 world is not a class_3218.
     */
    public static void broadcastState(
            class_1309 owner,
            SoldierBoyAbilityManager.State state,
            int targetId,
            class_243 anchor
    ) {
        if (!(owner != null && owner.method_37908() instanceof class_3218 world)) return;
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
     * Layout: center as three doubles, then radius, speed and seed.
     */
    public static void broadcastGroundWave(
            class_3218 world,
            class_243 center,
            double radius,
            double speed,
            long seed
    ) {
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
     * Same fields as the world overload but sent as MOB_GROUND_WAVE with the owner's method_5628
     * value first; it is skipped for a null owner or one outside a class_3218 world.
     */
    public static void broadcastGroundWave(
            class_1309 owner,
            class_243 center,
            double radius,
            double speed,
            long seed
    ) {
        if (!(owner != null && owner.method_37908() instanceof class_3218 world)) return;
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
     * Layout: origin and direction as three doubles each, then range, speed, radius and seed.
     */
    public static void broadcastClapWave(
            class_3218 world,
            class_243 origin,
            class_243 direction,
            double range,
            double speed,
            double radius,
            long seed
    ) {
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
     * MOB_CLAP_WAVE variant: the owner's method_5628 value comes before the same fields, and
     * nothing is sent for a null owner or one whose world is not a class_3218.
     */
    public static void broadcastClapWave(
            class_1309 owner,
            class_243 origin,
            class_243 direction,
            double range,
            double speed,
            double radius,
            long seed
    ) {
        if (!(owner != null && owner.method_37908() instanceof class_3218 world)) return;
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
     * Writes field_1352, field_1351 and field_1350 in that order, 24 bytes in all.
     */
    private static void writeVec(class_2540 buffer, class_243 value) {
        buffer.writeDouble(value.field_1352);
        buffer.writeDouble(value.field_1351);
        buffer.writeDouble(value.field_1350);
    }
}
