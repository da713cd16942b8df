/*
 * Handles the network side of the speed power. It registers a receiver for speed level requests,
 * which are applied to the player's power data on the server thread. It also sends a speeder's
 * state to every player in the speeder's world, and sends the energy reading to the owning player.
 * A separate set of entity ids, filled through setClientActive, answers isClientActive lookups.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SuperSpeedNetworking {
    public static final class_2960 INTENSITY_PACKET = TheBoysMod.id("a_train_intensity");
    public static final class_2960 STATE_PACKET = TheBoysMod.id("a_train_state");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("a_train_energy");
    private static final Set<Integer> CLIENT_ACTIVE_SPEEDERS = new HashSet<>();

    private SuperSpeedNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(INTENSITY_PACKET, (server, player, handler, buffer, responseSender) -> {
            // The level is read as an unsigned byte (0..255) before the work moves to the server
            // thread through server.execute.
            int level = buffer.readUnsignedByte();
            server.execute(() -> {
                // Level 0 is still accepted while input is locked, so a locked player can stop but
                // cannot pick a new speed.
                if (level != 0 && UncontrolledActivationManager.isInputLocked(player)) {
                    return;
                }
                setIntensity(player, level);
            });
        });
    }

    public static void setClientActive(int entityId, boolean active) {
        if (active) {
            CLIENT_ACTIVE_SPEEDERS.add(entityId);
        } else {
            CLIENT_ACTIVE_SPEEDERS.remove(entityId);
        }
    }

    public static boolean isClientActive(int entityId) {
        return CLIENT_ACTIVE_SPEEDERS.contains(entityId);
    }

    public static void clearClientActive() {
        CLIENT_ACTIVE_SPEEDERS.clear();
    }

    private static void setIntensity(class_3222 player, int level) {
        // Requests are ignored from players without the power and while Sandevistan is active for
        // them.
        if (!PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) {
            return;
        }
        if (SandevistanManager.isActive(player)) {
            return;
        }
        // For example, a request of 7 stays 7, and a request of 12 from a player whose maximum is
        // 15 becomes 15.
        int clampedLevel = normalizeSelectableLevel(level, maximumSpeedLevel(player));
        PowerManager.getData(player).setSuperSpeedLevel(clampedLevel);
        // The message shows the level times ten, so level 7 shows 70.
        player.method_7353(class_2561.method_43469("message.compoundv.speed", clampedLevel * 10), true);
    }

    /**
     * Resets the selected speed level to zero when movement input is released.
     */
    public static void releaseInput(class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)) {
            return;
        }
        PowerManager.getData(player).setSuperSpeedLevel(0);
    }

    // Never below the base ten levels; empowered modifiers may raise it.
    public static int maximumSpeedLevel(class_3222 player) {
        return Math.max(10, EmpoweredPowerModifiers.effectiveLevel(player,
                EmpoweredPowerModifiers.Numeric.A_TRAIN_MAXIMUM_SPEED_LEVEL, 10));
    }

    private static int normalizeSelectableLevel(int level, int maximumLevel) {
        // Any request above the base ten levels selects the player's maximum level.
        if (level <= 10) {
            return Math.max(0, level);
        }
        // Since maximumSpeedLevel never returns less than 10, this always yields maximumLevel.
        return maximumLevel > 10 ? maximumLevel : 10;
    }

    /**
     * Layout: entity id as a var-int, true, the level byte, movement speed and afterimage
     * frequency as doubles, and step height as a float. This player overload does not clamp the
     * level, so empowered levels above 10 reach clients.
     */
    public static void broadcastState(class_3222 source, int speedLevel) {
        for (class_3222 receiver : source.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(true);
            buffer.writeByte(speedLevel);
            // Config values are read at send time, so a reload takes effect from the next
            // broadcast.
            buffer.writeDouble(SuperSpeedConfig.current().maximumAddedMovementSpeed);
            buffer.writeDouble(SuperSpeedConfig.current().afterimageFrequency);
            buffer.writeFloat((float) SuperSpeedConfig.current().sprintStepHeight);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    /**
     * Unlike the player overload, this one clamps the level to 0..10 before writing it.
     */
    public static void broadcastState(class_1309 source, int speedLevel) {
        for (class_3222 receiver : ((class_3218) source.method_37908()).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(true);
            // For example, a level of 15 is sent as 10 and a level of -3 as 0.
            buffer.writeByte(Math.max(0, Math.min(10, speedLevel)));
            buffer.writeDouble(SuperSpeedConfig.current().maximumAddedMovementSpeed);
            buffer.writeDouble(SuperSpeedConfig.current().afterimageFrequency);
            buffer.writeFloat((float) SuperSpeedConfig.current().sprintStepHeight);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    /**
     * A stopped packet carries only the entity id and false, so receivers must check the boolean
     * before reading any more fields.
     */
    public static void broadcastStopped(class_3222 source) {
        for (class_3222 receiver : source.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(false);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    public static void broadcastStopped(class_1309 source) {
        for (class_3222 receiver : ((class_3218) source.method_37908()).method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(false);
            ServerPlayNetworking.send(receiver, STATE_PACKET, buffer);
        }
    }

    public static void sendEnergy(class_3222 source, float energy, float maximumEnergy) {
        class_2540 buffer = PacketByteBufs.create();
        // Energy is floored at 0 and the maximum at 1, and the player's maximum speed level is
        // sent along with them.
        buffer.writeFloat(Math.max(0.0F, energy));
        buffer.writeFloat(Math.max(1.0F, maximumEnergy));
        buffer.writeByte(maximumSpeedLevel(source));
        ServerPlayNetworking.send(source, ENERGY_PACKET, buffer);
    }
}
