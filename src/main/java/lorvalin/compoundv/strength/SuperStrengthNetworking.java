/*
 * Connects the strength features to the network and to server events. Registration hooks
 * disconnect and world change to clear an entity's strength state, and adds a receiver for the
 * toggle packet that starts a lunge on the server thread. The broadcast methods write either the
 * lunge animation state or the shockwave geometry into a fresh buffer for each receiver. They send
 * it to every player in the source's world.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SuperStrengthNetworking {
    public static final class_2960 SHOCKWAVE_PACKET = TheBoysMod.id("queen_maeve_shockwave");
    public static final class_2960 MOB_SHOCKWAVE_PACKET = TheBoysMod.id("queen_maeve_mob_shockwave");
    public static final class_2960 LONG_JUMP_TOGGLE_PACKET = TheBoysMod.id("queen_maeve_long_jump_toggle");
    public static final class_2960 LUNGE_ANIMATION_PACKET = TheBoysMod.id("queen_maeve_lunge_animation");

    private SuperStrengthNetworking() {
    }

    /**
     * Each call adds another set of handlers. Because state is cleared on world change, lunges,
     * cooldowns and the long-jump toggle all reset when a player changes worlds.
     */
    public static void registerServerReceivers() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                SuperStrengthManager.stop(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                SuperStrengthManager.stop(player));

        // Although named for the long-jump toggle, this packet starts a lunge. The handler moves
        // to the server thread and ignores the press if input is locked, if the player lacks the
        // power, or if consumeExistingAbilityPress with 2 returns true.
        ServerPlayNetworking.registerGlobalReceiver(LONG_JUMP_TOGGLE_PACKET, (server, player, handler, buffer,
                                                                        sender) -> server.execute(() -> {
            if (UncontrolledActivationManager.isInputLocked(player)
                    || !PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH)
                    || QueenMaeveAbilityManager.consumeExistingAbilityPress(player, 2)) {
                return;
            }
            QueenMaeveAbilityManager.performPlayerLunge(player);
        }));
    }

    /**
     * The packet holds the entity's network id as a var-int followed by the active flag. Nothing
     * is sent for a null source or one outside a server world.
     */
    public static void broadcastLungeAnimation(class_1309 source, boolean active) {
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(active);
            ServerPlayNetworking.send(receiver, LUNGE_ANIMATION_PACKET, buffer);
        }
    }

    /**
     * The payload is seven doubles: center x, y, z, then normal x, y, z, then radius.
     */
    public static void broadcastShockwave(class_3218 world, class_243 center, class_243 normal, double radius) {
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeDouble(center.field_1352);
            buffer.writeDouble(center.field_1351);
            buffer.writeDouble(center.field_1350);
            buffer.writeDouble(normal.field_1352);
            buffer.writeDouble(normal.field_1351);
            buffer.writeDouble(normal.field_1350);
            buffer.writeDouble(radius);
            ServerPlayNetworking.send(receiver, SHOCKWAVE_PACKET, buffer);
        }
    }

    /**
     * Player casters get the plain packet in their own world. Other living entities get the mob
     * packet, which adds the caster's var-int id before the same seven doubles.
     */
    public static void broadcastShockwave(class_1309 caster, class_243 center, class_243 normal, double radius) {
        if (caster instanceof class_3222 player) {
            broadcastShockwave(player.method_51469(), center, normal, radius);
            return;
        }
        if (caster == null || !(caster.method_37908() instanceof class_3218 world)) {
            return;
        }

        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(caster.method_5628());
            buffer.writeDouble(center.field_1352);
            buffer.writeDouble(center.field_1351);
            buffer.writeDouble(center.field_1350);
            buffer.writeDouble(normal.field_1352);
            buffer.writeDouble(normal.field_1351);
            buffer.writeDouble(normal.field_1350);
            buffer.writeDouble(radius);
            ServerPlayNetworking.send(receiver, MOB_SHOCKWAVE_PACKET, buffer);
        }
    }
}
