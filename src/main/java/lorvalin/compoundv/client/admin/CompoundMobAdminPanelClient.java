/*
 * Client side of an admin panel for a mob: it decodes snapshot packets into immutable Snapshot
 * records, opens or refreshes a CompoundMobAdminScreen with them, and writes action,
 * passive-action and close packets back keyed by a session UUID. register has to run before any of
 * these packets can be handled, because it installs both receivers and the disconnect hook. Each
 * snapshot is fully decoded in the receiving callback and then handed to client.execute, so the
 * screen is only touched inside that queued task. The Snapshot, PassiveEntry and CooldownEntry
 * records hold the decoded state and offer lookups by identifier.
 */
package lorvalin.compoundv.client.admin;

import lorvalin.compoundv.item.CompoundMobAdminPanelNetworking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Admin panel client transport and snapshot state.
 */
@Environment(EnvType.CLIENT)
public final class CompoundMobAdminPanelClient {
    private CompoundMobAdminPanelClient() {}

    public static void register() {
        // The whole buffer is decoded inside the receiver, and only the finished immutable
        // Snapshot is passed into the task queued with client.execute.
        ClientPlayNetworking.registerGlobalReceiver(CompoundMobAdminPanelNetworking.SNAPSHOT_PACKET, (client, handler, buffer, responseSender) -> {
            Snapshot snapshot = readSnapshot(buffer);
            client.execute(() -> applySnapshot(client, snapshot));
        });
        // A close packet only acts when field_1755 holds a CompoundMobAdminScreen; any other
        // screen is left untouched.
        ClientPlayNetworking.registerGlobalReceiver(CompoundMobAdminPanelNetworking.CLOSE_PACKET, (client, handler, buffer, responseSender) -> client.execute(() -> {
            if (client.field_1755 instanceof CompoundMobAdminScreen) {
                client.method_1507(null);
            }
        }));
        // The same check runs on disconnect, so an admin screen is cleared through
        // method_1507(null) when the connection ends.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (client.field_1755 instanceof CompoundMobAdminScreen) {
                client.method_1507(null);
            }
        });
    }

    /**
     * Fields are read strictly in sequence, so reordering or dropping any read shifts every later
     * value; the final boolean comes last because every constructor argument before it is an
     * already-read local and Java evaluates arguments left to right.
     */
    private static Snapshot readSnapshot(class_2540 buffer) {
        UUID session = buffer.method_10790();
        UUID targetUuid = buffer.method_10790();
        String targetName = buffer.method_10800(128);
        class_2960 entityType = buffer.method_10810();
        int powerCount = buffer.method_10816();
        // Each list is sized from its count; a negative count makes the ArrayList constructor
        // throw IllegalArgumentException, which aborts the whole snapshot.
        List<class_2960> powers = new ArrayList<>(powerCount);
        for (int i = 0; i < powerCount; i++) {
            powers.add(buffer.method_10810());
        }
        int passiveCount = buffer.method_10816();
        List<class_2960> passives = new ArrayList<>(passiveCount);
        for (int i = 0; i < passiveCount; i++) {
            passives.add(buffer.method_10810());
        }
        int ownedCount = buffer.method_10816();
        List<class_2960> owned = new ArrayList<>(ownedCount);
        for (int i = 0; i < ownedCount; i++) {
            owned.add(buffer.method_10810());
        }
        int effectiveCount = buffer.method_10816();
        List<PassiveEntry> effective = new ArrayList<>(effectiveCount);
        for (int i = 0; i < effectiveCount; i++) {
            // Arguments evaluate left to right, so each entry reads the identifier, then an
            // unsigned byte (0 to 255) as the source mask, then the tier.
            effective.add(new PassiveEntry(buffer.method_10810(), buffer.readUnsignedByte(), buffer.method_10816()));
        }
        double permanentV = buffer.readDouble();
        double temporaryV = buffer.readDouble();
        double vAmount = buffer.readDouble();
        int temporaryVTicks = buffer.method_10816();
        double permanentToxicity = buffer.readDouble();
        double temporaryToxicity = buffer.readDouble();
        double displayedTemporaryToxicity = buffer.readDouble();
        double totalToxicity = buffer.readDouble();
        int temporaryToxicityTicks = buffer.method_10816();
        double energy = buffer.readDouble();
        int globalCooldown = buffer.method_10816();
        int cooldownCount = buffer.method_10816();
        List<CooldownEntry> cooldowns = new ArrayList<>(cooldownCount);
        for (int i = 0; i < cooldownCount; i++) {
            cooldowns.add(new CooldownEntry(buffer.method_10810(), buffer.method_10816()));
        }
        // List.copyOf yields unmodifiable lists, so a Snapshot's lists cannot be changed after
        // decoding.
        return new Snapshot(
                session,
                targetUuid,
                targetName,
                entityType,
                List.copyOf(powers),
                List.copyOf(passives),
                List.copyOf(owned),
                List.copyOf(effective),
                permanentV,
                temporaryV,
                vAmount,
                temporaryVTicks,
                permanentToxicity,
                temporaryToxicity,
                displayedTemporaryToxicity,
                totalToxicity,
                temporaryToxicityTicks,
                energy,
                globalCooldown,
                List.copyOf(cooldowns),
                buffer.readBoolean()
        );
    }

    private static void applySnapshot(class_310 client, Snapshot snapshot) {
        // A snapshot with the same session and target refreshes the open screen in place instead
        // of building a new one.
        if (client.field_1755 instanceof CompoundMobAdminScreen screen
                && screen.session().equals(snapshot.session())
                && screen.targetUuid().equals(snapshot.targetUuid())) {
            screen.updateSnapshot(snapshot);
            return;
        }
        // Any non-admin screen takes priority and the snapshot is dropped. With no screen, or an
        // admin screen for another session or target, a new CompoundMobAdminScreen replaces it.
        if (client.field_1755 != null && !(client.field_1755 instanceof CompoundMobAdminScreen)) {
            return;
        }
        client.method_1507(new CompoundMobAdminScreen(snapshot));
    }

    public static void send(UUID session, CompoundMobAdminPanelNetworking.Action action, class_2960 power) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        buffer.method_10817(action);
        // A null power is sent as an empty string, and the string is limited to 128 characters.
        buffer.method_10788(power == null ? "" : power.toString(), 128);
        ClientPlayNetworking.send(CompoundMobAdminPanelNetworking.ACTION_PACKET, buffer);
    }

    public static void close(UUID session) {
        // When method_1562() returns null nothing is written, so no close packet is sent at all.
        if (class_310.method_1551().method_1562() == null) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        ClientPlayNetworking.send(CompoundMobAdminPanelNetworking.CLOSE_PACKET, buffer);
    }

    public static void sendPassive(UUID session, CompoundMobAdminPanelNetworking.PassiveAction action, class_2960 passive) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        buffer.method_10817(action);
        // Unlike send, the passive identifier is written as given, with no substitute for null.
        buffer.method_10812(passive);
        ClientPlayNetworking.send(CompoundMobAdminPanelNetworking.PASSIVE_ACTION_PACKET, buffer);
    }

    @Environment(EnvType.CLIENT)
    public record Snapshot(UUID session, UUID targetUuid, String targetName, class_2960 entityType,
            List<class_2960> powers, List<class_2960> passives, List<class_2960> owned,
            List<PassiveEntry> effectivePassives,
            double permanentV, double temporaryV, double vAmount, int temporaryVTicks,
            double permanentToxicity, double temporaryToxicity, double displayedTemporaryToxicity,
            double totalToxicity, int temporaryToxicityTicks,
            double energy, int globalCooldown, List<CooldownEntry> cooldowns, boolean safeMode) {

        /**
         * Linear scan of the owned list; gives false when that list is empty.
         */
        public boolean owns(class_2960 power) {
            return owned.contains(power);
        }

        /**
         * Returns the first effective entry whose id matches, or null when none does, so callers
         * must handle null.
         */
        public PassiveEntry passive(class_2960 id) {
            return effectivePassives.stream().filter(value -> value.id().equals(id)).findFirst().orElse(null);
        }
    }

    @Environment(EnvType.CLIENT)
    public record PassiveEntry(class_2960 id, int sourceMask, int tier) {
        /**
         * Tests one bit of the mask: with sourceMask 5 (binary 101), ordinals 0 and 2 give true
         * and ordinal 1 gives false. The mask was read as an unsigned byte, so only ordinals 0 to
         * 7 can ever be set.
         */
        public boolean hasSource(int ordinal) {
            return (sourceMask & (1 << ordinal)) != 0;
        }
    }

    /**
     * One entry per cooldown read after the global cooldown, pairing an ability id with its tick
     * count.
     */
    @Environment(EnvType.CLIENT)
    public record CooldownEntry(class_2960 abilityId, int ticks) {}
}
