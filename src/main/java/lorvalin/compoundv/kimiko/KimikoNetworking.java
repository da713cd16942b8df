/*
 * Carries Kimiko ability traffic between client and server. Receivers set up by
 * registerServerReceivers turn toggle and revive packets into calls on KimikoManager or
 * SoldierBoyManager. Each call is deferred to the server thread and gated by canUse, and radiation
 * and chest blast also need an unlock check. The send methods go the other way: they write energy,
 * downed state and radiation-burst data into fresh buffers for one player, for the trackers of an
 * entity, or for players within 96 blocks of a burst. Both sides must agree on each packet id and
 * on the write order of its buffer.
 */
package lorvalin.compoundv.kimiko;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class KimikoNetworking {
    /**
     * REGEN, RADIATION, CHEST_BLAST and REVIVE are received here; the other five ids are only sent
     * by this class.
     */
    public static final class_2960 REGEN_PACKET = TheBoysMod.id("kimiko_regeneration");
    public static final class_2960 RADIATION_PACKET = TheBoysMod.id("kimiko_radiation");
    public static final class_2960 CHEST_BLAST_PACKET = TheBoysMod.id("kimiko_chest_blast");
    public static final class_2960 REVIVE_PACKET = TheBoysMod.id("kimiko_revive");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("kimiko_energy");
    public static final class_2960 DOWNED_PACKET = TheBoysMod.id("kimiko_downed");
    public static final class_2960 DOWNED_SYNC_PACKET = TheBoysMod.id("kimiko_downed_sync");
    public static final class_2960 RADIATION_BURST_PACKET = TheBoysMod.id("kimiko_radiation_burst");
    public static final class_2960 RADIATION_BURST_ENTITY_PACKET =
            TheBoysMod.id("kimiko_radiation_burst_entity");

    private KimikoNetworking() {
    }

    /**
     * The payload is read at once, because the buffer is only valid during the handler call, while
     * game state changes go through server.execute so they run on the server thread.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(REGEN_PACKET,
                (server, player, handler, buffer, sender) -> {
                    // The boolean is the requested on or off state; canUse lets a false request
                    // through an input lock, so an active regeneration can still be switched off.
                    boolean activating = buffer.readBoolean();
                    server.execute(() -> {
                        if (canUse(player, activating)) {
                            KimikoManager.setRegenerating(player, activating);
                        }
                    });
                });
        ServerPlayNetworking.registerGlobalReceiver(RADIATION_PACKET,
                (server, player, handler, buffer, sender) -> {
                    boolean activating = buffer.readBoolean();
                    server.execute(() -> {
                        if (!canUse(player, activating)) {
                            return;
                        }
                        // Turning radiation off skips the unlock check, so a player without
                        // KIMIKO_RADIATION unlocked can still deactivate it; only turning it on
                        // needs the unlock.
                        if (!activating || AbilityRequirementRegistry.isUnlocked(
                                player, AbilityRequirementRegistry.KIMIKO_RADIATION)) {
                            KimikoManager.setRadiationActive(player, activating);
                        }
                    });
                });
        ServerPlayNetworking.registerGlobalReceiver(CHEST_BLAST_PACKET,
                (server, player, handler, buffer, sender) -> {
                    boolean activating = buffer.readBoolean();
                    server.execute(() -> {
                        if (!canUse(player, activating)) {
                            return;
                        }
                        // Same shape as the radiation handler, but the chest blast state is set
                        // through SoldierBoyManager rather than KimikoManager.
                        if (!activating || AbilityRequirementRegistry.isUnlocked(
                                player, AbilityRequirementRegistry.KIMIKO_CHEST_BLAST)) {
                            SoldierBoyManager.setKimikoActive(player, activating);
                        }
                    });
                });
        // Revive carries no payload and is forwarded without the canUse gate, so it is passed on
        // even while the player is downed or input-locked.
        ServerPlayNetworking.registerGlobalReceiver(REVIVE_PACKET,
                (server, player, handler, buffer, sender) ->
                        server.execute(() -> KimikoManager.requestRevive(player)));
    }

    /**
     * An input lock blocks only activation, while holding the KIMIKO power and not being downed
     * are needed both ways: activating false while locked passes the first clause, but a downed
     * player gets no toggle through at all.
     */
    private static boolean canUse(class_3222 player, boolean activating) {
        return (!activating || !UncontrolledActivationManager.isInputLocked(player))
                && PowerAbilityAccess.has(player, ModPowers.KIMIKO)
                && !KimikoManager.isDowned(player);
    }

    public static void sendEnergy(class_3222 player, double energy, double maxEnergy) {
        class_2540 buffer = PacketByteBufs.create();
        // Energy is floored at 0 and the maximum at 1, so a maxEnergy of 0 goes out as 1 and the
        // sent maximum is never zero.
        buffer.writeFloat((float) Math.max(0.0D, energy));
        buffer.writeFloat((float) Math.max(1.0D, maxEnergy));
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }

    public static void sendDowned(class_3222 player, boolean downed, int recoveryTicks) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(downed);
        // Negative recovery tick counts are sent as 0.
        buffer.method_10804(Math.max(0, recoveryTicks));
        ServerPlayNetworking.send(player, DOWNED_PACKET, buffer);
    }

    /**
     * Widens the player to class_1309 so it takes the same broadcast path as any other entity.
     */
    public static void broadcastDownedState(class_3222 player, boolean downed) {
        broadcastDownedState((class_1309) player, downed);
    }

    /**
     * Each tracker gets its own buffer holding the entity's method_5628 value, its method_5667
     * value and the flag. PlayerLookup.tracking lists the players tracking the entity, so a player
     * entity is sent its own copy in the second block.
     */
    public static void broadcastDownedState(class_1309 entity, boolean downed) {
        PlayerLookup.tracking(entity).forEach(watcher -> {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(entity.method_5628());
            buffer.method_10797(entity.method_5667());
            buffer.writeBoolean(downed);
            ServerPlayNetworking.send(watcher, DOWNED_SYNC_PACKET, buffer);
        });
        if (entity instanceof class_3222 player) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(entity.method_5628());
            buffer.method_10797(entity.method_5667());
            buffer.writeBoolean(downed);
            ServerPlayNetworking.send(player, DOWNED_SYNC_PACKET, buffer);
        }
    }

    public static void sendRadiationBurst(class_3222 source, class_243 origin,
                                          double radius, int particleCount) {
        class_3218 world = source.method_51469();
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeDouble(origin.field_1352);
        buffer.writeDouble(origin.field_1351);
        buffer.writeDouble(origin.field_1350);
        // Radius is floored at 0.1 and particle count at 1; the long is a seed drawn from the
        // source's random generator and shared by every receiver of this burst.
        buffer.writeFloat((float) Math.max(0.1D, radius));
        buffer.method_10804(Math.max(1, particleCount));
        buffer.writeLong(source.method_6051().method_43055());
        // The limit is written as 96 squared to match a squared-distance comparison, so only
        // players within 96 blocks of the origin are sent the packet.
        for (class_3222 watcher : world.method_18766(player -> player.method_5707(origin) <= 96.0D * 96.0D)) {
            ServerPlayNetworking.send(watcher, RADIATION_BURST_PACKET, buffer);
        }
    }

    public static void sendRadiationBurst(class_1309 source, class_243 origin,
                                          double radius, int particleCount) {
        class_3218 world = (class_3218) source.method_37908();
        // The seed is drawn once before the loop, so every watcher gets the same value; unlike the
        // player variant, each packet starts with the source's method_5628 value and uses the
        // entity packet id.
        long seed = source.method_6051().method_43055();
        for (class_3222 watcher : world.method_18766(player -> player.method_5707(origin) <= 96.0D * 96.0D)) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeDouble(origin.field_1352);
            buffer.writeDouble(origin.field_1351);
            buffer.writeDouble(origin.field_1350);
            buffer.writeFloat((float) Math.max(0.1D, radius));
            buffer.method_10804(Math.max(1, particleCount));
            buffer.writeLong(seed);
            ServerPlayNetworking.send(watcher, RADIATION_BURST_ENTITY_PACKET, buffer);
        }
    }
}
