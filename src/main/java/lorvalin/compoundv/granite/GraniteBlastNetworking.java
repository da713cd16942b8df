/*
 * Carries the granite blast power's traffic between client and server. registerServerReceivers()
 * reads each input packet's fields on the networking callback, then hands work to server.execute
 * so that GraniteBlastManager is only called on the server thread. Most inputs are dropped while
 * UncontrolledActivationManager reports the player's input as locked, though requests to switch
 * something off still pass. The send and broadcast methods write fixed field sequences that the
 * receiving side must read in the same order. Beam, charge, glow and heat-mark packets go to every
 * player in the source's world, while mode, heat and homing-mark packets go only to the source
 * player.
 */
package lorvalin.compoundv.granite;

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

public final class GraniteBlastNetworking {
    /**
     * Five of these ids (ACTIVE, ABILITY, SWITCH_MODE, BULLET_RATE, HOMING_INPUT) are received
     * here; the rest are only sent from this class.
     */
    public static final class_2960 ACTIVE_PACKET = TheBoysMod.id("granite_blast_active");
    public static final class_2960 ABILITY_PACKET = TheBoysMod.id("granite_blast_ability");
    public static final class_2960 SWITCH_MODE_PACKET = TheBoysMod.id("ability_mode_switch");
    public static final class_2960 STATE_PACKET = TheBoysMod.id("granite_blast_state");
    public static final class_2960 CHARGE_PACKET = TheBoysMod.id("granite_blast_charge");
    public static final class_2960 MODE_PACKET = TheBoysMod.id("granite_blast_mode");
    public static final class_2960 BULLET_RATE_PACKET = TheBoysMod.id("granite_blast_bullet_rate");
    public static final class_2960 BULLET_GLOW_PACKET = TheBoysMod.id("granite_blast_bullet_glow");
    public static final class_2960 HEAT_MARK_PACKET = TheBoysMod.id("granite_blast_heat_mark");
    public static final class_2960 HEAT_PACKET = TheBoysMod.id("granite_blast_heat");
    public static final class_2960 HOMING_INPUT_PACKET = TheBoysMod.id("granite_homing_input");
    public static final class_2960 HOMING_MARK_PACKET = TheBoysMod.id("granite_homing_mark");
    public static final class_2960 HOMING_IMPACT_PACKET = TheBoysMod.id("granite_homing_impact");

    private GraniteBlastNetworking() {
    }

    public static void registerServerReceivers() {
        // Fields are read before server.execute because the buffer is only read within the
        // callback; game state is touched only inside the deferred task.
        ServerPlayNetworking.registerGlobalReceiver(ACTIVE_PACKET, (server, player, handler, buffer, responseSender) -> {
            boolean active = buffer.readBoolean();
            server.execute(() -> {
                // A lock blocks turning the beam on, but an active=false request still goes
                // through, so a running beam can always be stopped.
                if (!active || !UncontrolledActivationManager.isInputLocked(player)) {
                    GraniteBlastManager.setActive(player, active);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(ABILITY_PACKET, (server, player, handler, buffer, responseSender) -> {
            // readByte is signed, so a byte such as 0xFF arrives as -1 and fails the bounds check
            // below instead of indexing the array.
            int modeOrdinal = buffer.readByte();
            boolean active = buffer.readBoolean();
            server.execute(() -> {
                // As with ACTIVE_PACKET, only activation is refused while input is locked;
                // deactivation is applied.
                if (active && UncontrolledActivationManager.isInputLocked(player)) {
                    return;
                }
                GraniteBlastMode[] modes = GraniteBlastMode.values();
                if (modeOrdinal >= 0 && modeOrdinal < modes.length) {
                    GraniteBlastManager.setAbilityActive(player, modes[modeOrdinal], active);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(SWITCH_MODE_PACKET, (server, player, handler, buffer, responseSender) -> {
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    GraniteBlastManager.switchMode(player);
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(BULLET_RATE_PACKET, (server, player, handler, buffer, responseSender) -> {
            // The signed byte gives a delta from -128 to 127, passed on unchanged.
            int delta = buffer.readByte();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    GraniteBlastManager.adjustBulletFireRate(player, delta);
                }
            });
        });

        // Same lock rule as the other on/off inputs: releasing is always accepted.
        ServerPlayNetworking.registerGlobalReceiver(HOMING_INPUT_PACKET, (server, player, handler, buffer, responseSender) -> {
            boolean active = buffer.readBoolean();
            server.execute(() -> {
                if (!active || !UncontrolledActivationManager.isInputLocked(player)) {
                    GraniteBlastManager.setHomingInput(player, active);
                }
            });
        });
    }

    /**
     * Sends a true flag after the two ids; broadcastStopped uses the same packet id with false and
     * no further fields, so the flag tells the reader whether the beam fields follow. Enums travel
     * as one-byte ordinals, so reordering their constants changes what the receiver decodes.
     */
    public static void broadcastState(class_1309 source, int visualId, GraniteBlastSnapshot snapshot) {
        for (class_3222 receiver : world(source).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.method_10804(visualId);
            buffer.writeBoolean(true);
            writeVec(buffer, snapshot.start());
            writeVec(buffer, snapshot.end());
            buffer.writeByte(snapshot.impact().ordinal());
            buffer.writeInt(snapshot.colorRgb());
            buffer.writeByte(snapshot.coreProfile().ordinal());
            buffer.writeFloat(snapshot.intensityFraction());
            buffer.writeFloat(snapshot.sizeMultiplier());
            buffer.writeBoolean(snapshot.anchoredToPlayer());
            buffer.writeByte(snapshot.visualKind().ordinal());
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    public static void broadcastStopped(class_1309 source) {
        // Uses the entity's own id as the visual id, so this stops the visual keyed to the entity
        // itself.
        broadcastStopped(source, source.method_5628());
    }

    public static void broadcastStopped(class_1309 source, int visualId) {
        for (class_3222 receiver : world(source).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.method_10804(visualId);
            buffer.writeBoolean(false);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    /**
     * Goes to every player in the source's world, not only the charging player.
     */
    public static void broadcastCharge(class_1309 source, boolean active, float chargeFraction, int colorRgb) {
        for (class_3222 receiver : world(source).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(active);
            buffer.writeFloat(chargeFraction);
            buffer.writeInt(colorRgb);
            ServerPlayNetworking.send(receiver, CHARGE_PACKET, buffer);
        }
    }


    /**
     * Does nothing unless the source is a class_3222; other class_1309 sources get no packet.
     */
    public static void sendMode(class_1309 source, GraniteBlastMode mode) {
        if (source instanceof class_3222 player) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.writeByte(mode.ordinal());
            ServerPlayNetworking.send(player, MODE_PACKET, buffer);
        }
    }

    public static void sendHeat(class_1309 source, float heat, int overheatCooldownTicks, boolean cooling) {
        if (source instanceof class_3222 player) {
            class_2540 buffer = PacketByteBufs.create();
            // Heat is clamped to 0 to 100 before sending, e.g. 130 goes out as 100 and -5 as 0; a
            // negative cooldown goes out as 0.
            buffer.writeFloat(Math.max(0.0F, Math.min(100.0F, heat)));
            buffer.method_10804(Math.max(0, overheatCooldownTicks));
            buffer.writeBoolean(cooling);
            ServerPlayNetworking.send(player, HEAT_PACKET, buffer);
        }
    }

    public static void broadcastBulletGlow(class_1309 source, class_243 position, int colorRgb) {
        for (class_3222 receiver : world(source).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, position);
            buffer.writeInt(colorRgb);
            ServerPlayNetworking.send(receiver, BULLET_GLOW_PACKET, buffer);
        }
    }

    /**
     * Field order is position, normal, size, then lifetime multiplier; the reader must follow that
     * order.
     */
    public static void broadcastHeatMark(class_1309 source, class_243 position, class_243 normal, float size, float lifetimeMultiplier) {
        for (class_3222 receiver : world(source).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, position);
            writeVec(buffer, normal);
            buffer.writeFloat(size);
            buffer.writeFloat(lifetimeMultiplier);
            ServerPlayNetworking.send(receiver, HEAT_MARK_PACKET, buffer);
        }
    }

    public static void sendHomingMark(class_1309 source, int targetEntityId) {
        if (source instanceof class_3222 player) {
            class_2540 buffer = PacketByteBufs.create();
            // 0 is reserved for “no target”; target IDs are stored offset by one.
            buffer.method_10804(targetEntityId + 1);
            ServerPlayNetworking.send(player, HOMING_MARK_PACKET, buffer);
        }
    }

    public static void broadcastHomingImpact(class_3218 world, class_243 position, int colorRgb, int particleCount, long seed) {
        // Only players within 64 blocks (squared distance 4096) receive the impact.
        for (class_3222 receiver : world.method_18766(player -> player.method_5707(position) <= 4096.0)) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, position);
            buffer.writeInt(colorRgb);
            // A count of 0 or less is sent as 1, so the receiver always gets at least one
            // particle; the seed is passed on unchanged.
            buffer.method_10804(Math.max(1, particleCount));
            buffer.writeLong(seed);
            ServerPlayNetworking.send(receiver, HOMING_IMPACT_PACKET, buffer);
        }
    }

    /**
     * Writes field_1352, field_1351 and field_1350 as doubles in that order, 24 bytes per vector.
     */
    private static void writeVec(class_2540 buffer, class_243 vector) {
        buffer.writeDouble(vector.field_1352);
        buffer.writeDouble(vector.field_1351);
        buffer.writeDouble(vector.field_1350);
    }

    private static class_3218 world(class_1309 source) {
        // Casts the source's world to class_3218, so a source in any other world type throws
        // ClassCastException.
        return (class_3218) source.method_37908();
    }
}
