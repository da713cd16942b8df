/*
 * Defines the four packet ids for the shout power and moves its state between server and clients.
 * One receiver switches a player's active flag on or off from a client packet. The wave broadcasts
 * send each shockwave to every player in the given world, and sendEnergy reports one player's
 * energy. Both wave packets share one layout: origin, direction, message, size, range, particle
 * knockback, volley id and two flags, and the mob variant puts the caster's entity id in front.
 * Messages pass through clampMessage before writing so they fit the 256 character limit of the
 * string field.
 */
package lorvalin.compoundv.ohfather;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class OhFatherNetworking {
    public static final class_2960 ACTIVE_PACKET =
            TheBoysMod.id("oh_father_active");
    public static final class_2960 WAVE_PACKET =
            TheBoysMod.id("oh_father_wave");
    public static final class_2960 MOB_WAVE_PACKET =
            TheBoysMod.id("oh_father_mob_wave");
    public static final class_2960 ENERGY_PACKET =
            TheBoysMod.id("oh_father_energy");
    /**
     * Serves both as the cut length in clampMessage and as the limit passed to the string write,
     * so a cleaned message never exceeds what that write is given.
     */
    private static final int MAX_WAVE_MESSAGE_LENGTH = 256;

    private OhFatherNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(ACTIVE_PACKET, (server, player, handler, buffer, response) -> {
            // The flag is read from the buffer inside the handler, and server.execute then runs
            // the state change on the server thread.
            boolean active = buffer.readBoolean();
            server.execute(() -> {
                // Deactivation is always allowed; activation is ignored while input is locked.
                if (!active || !UncontrolledActivationManager.isInputLocked(player)) {
                    OhFatherManager.setActive(player, active);
                }
            });
        });
    }

    public static void broadcastWave(class_3218 world, class_243 origin, class_243 direction, String message,
                                     double waveSize, double range, double particleKnockback,
                                     long volleyId, boolean heldPulse, boolean primary) {
        // A new buffer is built for each receiver, and every player in the world gets the packet
        // whatever their distance from the origin.
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.method_10788(clampMessage(message), MAX_WAVE_MESSAGE_LENGTH);
            buffer.writeDouble(waveSize);
            buffer.writeDouble(range);
            buffer.writeDouble(particleKnockback);
            buffer.writeLong(volleyId);
            buffer.writeBoolean(heldPulse);
            buffer.writeBoolean(primary);
            ServerPlayNetworking.send(receiver, WAVE_PACKET, buffer);
        }
    }

    public static void broadcastMobWave(class_3218 world, int casterEntityId,
                                        class_243 origin, class_243 direction, String message,
                                        double waveSize, double range, double particleKnockback,
                                        long volleyId, boolean heldPulse, boolean primary) {
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            // The caster id comes first, so this layout differs from WAVE_PACKET's and travels
            // under its own id.
            buffer.method_10804(casterEntityId);
            writeVec(buffer, origin);
            writeVec(buffer, direction);
            buffer.method_10788(clampMessage(message), MAX_WAVE_MESSAGE_LENGTH);
            buffer.writeDouble(waveSize);
            buffer.writeDouble(range);
            buffer.writeDouble(particleKnockback);
            buffer.writeLong(volleyId);
            buffer.writeBoolean(heldPulse);
            buffer.writeBoolean(primary);
            ServerPlayNetworking.send(receiver, MOB_WAVE_PACKET, buffer);
        }
    }

    /** Sends the energy value, clamped to 0-100, and the depletion state to the player. */
    public static void sendEnergy(class_3222 player, float energy, boolean depleted) {
        class_2540 buffer = PacketByteBufs.create();
        // For example, 130 is sent as 100 and -5 as 0.
        buffer.writeFloat(Math.max(0f, Math.min(100f, energy)));
        buffer.writeBoolean(depleted);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }

    private static void writeVec(class_2540 buffer, class_243 vec) {
        // Components are written in the order field_1352, field_1351, field_1350, and they must be
        // read back in the same order.
        buffer.writeDouble(vec.field_1352);
        buffer.writeDouble(vec.field_1351);
        buffer.writeDouble(vec.field_1350);
    }

    private static String clampMessage(String message) {
        if (message == null) return "";
        // Replace control characters with spaces and cap the length.
        String cleaned = message.replaceAll("\\p{Cntrl}+", " ").trim();
        if (cleaned.length() <= MAX_WAVE_MESSAGE_LENGTH) {
            return cleaned;
        }
        // Longer text is cut to its first 256 characters and trimmed again, so a cut that ends
        // just after a space yields fewer than 256.
        return cleaned.substring(0, MAX_WAVE_MESSAGE_LENGTH).trim();
    }
}
