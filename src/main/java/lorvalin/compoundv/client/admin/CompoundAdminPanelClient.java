/*
 * Client end of the admin panel protocol. It registers receivers that decode server snapshots into
 * immutable records, and writes the outgoing action, passive-action and close packets. A snapshot
 * is decoded on the networking thread and then handed to the client thread. There it either
 * refreshes the open panel for the same session or opens a new panel, but only when no screen is
 * showing. A close packet, or a disconnect, dismisses the screens. The read order in readSnapshot
 * and the write orders in the send methods must match the server's codec field for field.
 */
package lorvalin.compoundv.client.admin;

import lorvalin.compoundv.item.CompoundAdminPanelNetworking;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class CompoundAdminPanelClient {
    /**
     * Written in place of a null target, so every action packet keeps the same field order whether
     * or not the action names a player.
     */
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);

    private CompoundAdminPanelClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CompoundAdminPanelNetworking.SNAPSHOT_PACKET,
                (client, handler, buffer, responseSender) -> {
                    // The buffer is decoded right away inside the receiver, and only the finished
                    // Snapshot crosses to the client thread.
                    Snapshot snapshot = readSnapshot(buffer);
                    client.execute(() -> applySnapshot(client, snapshot));
                });
        ClientPlayNetworking.registerGlobalReceiver(CompoundAdminPanelNetworking.CLOSE_PACKET,
                (client, handler, buffer, responseSender) -> client.execute(() -> {
                    // Only the player panel is closed here; any other screen the user has opened
                    // is left alone.
                    if (client.field_1755 instanceof CompoundAdminPanelScreen) client.method_1507(null);
                }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // On disconnect both admin screens are closed, because their session can no longer
            // reach the server.
            if (client.field_1755 instanceof CompoundAdminPanelScreen
                    || client.field_1755 instanceof CompoundMobAdminScreen) client.method_1507(null);
        });
    }

    private static Snapshot readSnapshot(class_2540 buffer) {
        UUID session = buffer.method_10790();
        int powerCount = buffer.method_10816();
        List<class_2960> powers = new ArrayList<>(powerCount);
        Set<class_2960> disabledPowers = new LinkedHashSet<>();
        // Each power is followed by its disabled flag, so membership in disabledPowers is decided
        // per entry while the list is read.
        for (int i = 0; i < powerCount; i++) {
            class_2960 power = buffer.method_10810();
            powers.add(power);
            if (buffer.readBoolean()) disabledPowers.add(power);
        }
        int passiveCount = buffer.method_10816();
        List<class_2960> passives = new ArrayList<>(passiveCount);
        for (int i = 0; i < passiveCount; i++) passives.add(buffer.method_10810());
        int playerCount = buffer.method_10816();
        List<PlayerEntry> players = new ArrayList<>(playerCount);
        for (int i = 0; i < playerCount; i++) {
            UUID uuid = buffer.method_10790();
            String name = buffer.method_10800(64);
            int ownedCount = buffer.method_10816();
            List<class_2960> owned = new ArrayList<>(ownedCount);
            for (int j = 0; j < ownedCount; j++) owned.add(buffer.method_10810());
            int effectiveCount = buffer.method_10816();
            List<PassiveEntry> effective = new ArrayList<>(effectiveCount);
            for (int j = 0; j < effectiveCount; j++) {
                // Argument order matters: id, then a one-byte source mask (0–255), then the tier,
                // matching the wire order because Java evaluates arguments left to right.
                effective.add(new PassiveEntry(buffer.method_10810(), buffer.readUnsignedByte(), buffer.method_10816()));
            }
            double permanentV = buffer.readDouble();
            double temporaryV = buffer.readDouble();
            double vAmount = buffer.readDouble();
            int temporaryVTicks = buffer.method_10816();
            double permanentToxicity = buffer.readDouble();
            double temporaryToxicity = buffer.readDouble();
            double displayedTemporaryToxicity = buffer.readDouble();
            double vToxicity = buffer.readDouble();
            int temporaryToxicityTicks = buffer.method_10816();
            boolean empoweredPermanent = buffer.readBoolean();
            int empoweredTicks = buffer.method_10816();
            // Lists are copied to unmodifiable forms, so the screen cannot change snapshot
            // contents.
            players.add(new PlayerEntry(uuid, name, List.copyOf(owned), List.copyOf(effective), permanentV,
                    temporaryV, vAmount, temporaryVTicks, permanentToxicity, temporaryToxicity,
                    displayedTemporaryToxicity, vToxicity, temporaryToxicityTicks, empoweredPermanent, empoweredTicks));
        }
        // The nine trailing booleans and two doubles fill the record components in declaration
        // order, from vAmountEnabled through progressionMobPowerChance, because arguments are
        // evaluated left to right. Reordering the record's components would silently misassign
        // these flags.
        return new Snapshot(session, List.copyOf(powers), Set.copyOf(disabledPowers), List.copyOf(passives), List.copyOf(players),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readDouble(), buffer.readDouble());
    }

    private static void applySnapshot(class_310 client, Snapshot snapshot) {
        // A snapshot for another session never overwrites an open panel. If any other screen is
        // open, the snapshot is dropped instead of opening a panel over it.
        if (client.field_1755 instanceof CompoundAdminPanelScreen screen && screen.session().equals(snapshot.session())) {
            screen.updateSnapshot(snapshot);
        } else if (client.field_1755 == null) {
            client.method_1507(new CompoundAdminPanelScreen(snapshot));
        }
    }

    public static void send(UUID session, CompoundAdminPanelNetworking.Action action, UUID target, class_2960 power, boolean value) {
        // Plain toggle actions carry zeros for the four numeric fields, so the server always reads
        // a fixed-size payload.
        send(session, action, target, power, value, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public static void sendMobPowerChance(UUID session, double chancePercent) {
        // The chance travels in the permanentV slot. Target and power are null and are written as
        // the placeholder UUID and an empty string.
        send(session, CompoundAdminPanelNetworking.Action.SET_MOB_POWER_CHANCE, null, null, false, chancePercent, 0.0D, 0.0D, 0.0D);
    }

    public static void send(UUID session, CompoundAdminPanelNetworking.Action action, UUID target, class_2960 power,
                            boolean value, double permanentV, double temporaryV, double permanentToxicity,
                            double temporaryToxicity) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        buffer.method_10817(action);
        buffer.method_10797(target == null ? EMPTY_UUID : target);
        // The power identifier is sent as a string capped at 128 characters, so the server has to
        // parse it back.
        buffer.method_10788(power == null ? "" : power.toString(), 128);
        buffer.writeBoolean(value);
        buffer.writeDouble(permanentV);
        buffer.writeDouble(temporaryV);
        buffer.writeDouble(permanentToxicity);
        buffer.writeDouble(temporaryToxicity);
        ClientPlayNetworking.send(CompoundAdminPanelNetworking.ACTION_PACKET, buffer);
    }

    public static void close(UUID session) {
        class_310 client = class_310.method_1551();
        // Returns early when there is no network handler, so a close issued while leaving a world
        // does not try to send.
        if (client.method_1562() == null) return;
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        ClientPlayNetworking.send(CompoundAdminPanelNetworking.CLOSE_PACKET, buffer);
    }

    public static void sendPassive(
            UUID session,
            UUID target,
            CompoundAdminPanelNetworking.PassiveAction action,
            class_2960 passive
    ) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        // Unlike send, the target is written as-is with no substitute for null, and the passive is
        // written as an identifier rather than a string.
        buffer.method_10797(target);
        buffer.method_10817(action);
        buffer.method_10812(passive);
        ClientPlayNetworking.send(CompoundAdminPanelNetworking.PASSIVE_ACTION_PACKET, buffer);
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(
            UUID session,
            List<class_2960> powers,
            Set<class_2960> disabledPowers,
            List<class_2960> passives,
            List<PlayerEntry> players,
            boolean vAmountEnabled,
            boolean vToxicityEnabled,
            boolean globalSafeMode,
            boolean mobPowerSafeMode,
            boolean infiniteEnergy,
            boolean heatEnabled,
            boolean randomizePowerPotions,
            boolean uncontrolledActivation,
            boolean mobInsanity,
            double mobPowerChance,
            double progressionMobPowerChance
    ) {
        /**
         * Backed by a set that was copied without keeping order, so it is meant for lookups, not
         * iteration order.
         */
        public boolean isPowerDisabled(class_2960 power) { return disabledPowers.contains(power); }
    }

    @Environment(EnvType.CLIENT)
    public record PlayerEntry(UUID uuid, String name, List<class_2960> powers, List<PassiveEntry> passives,
                              double permanentV, double temporaryV, double vAmount, int temporaryVTicks,
                              double permanentToxicity, double temporaryToxicity,
                              double displayedTemporaryToxicity, double vToxicity,
                              int temporaryToxicityTicks, boolean empoweredPermanent, int empoweredTicks) {
        public boolean owns(class_2960 power) { return powers.contains(power); }
        public PassiveEntry passive(class_2960 id) {
            // Linear search by id that returns null when the player lacks that passive, so callers
            // must null-check.
            return passives.stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
        }
    }

    @Environment(EnvType.CLIENT)
    public record PassiveEntry(class_2960 id, int sourceMask, int tier) {
        /**
         * Tests bit ordinal of the mask. A mask of 5 reports sources 0 and 2.
         */
        public boolean hasSource(int ordinal) { return (sourceMask & (1 << ordinal)) != 0; }
    }
}
