/*
 * Builds and sends the server-to-client Harper packets. Status and eligibility packets go to a
 * single player. A display packet carries an owner UUID for players or an entity id for mobs, a
 * state byte and two tick times. It goes to one viewer, to every online player, or to every player
 * tracking the mob.
 */
package lorvalin.compoundv.harper;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.Power;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1308;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class HarperNetworking {
    public static final class_2960 STATUS_PACKET = TheBoysMod.id("harper_status");
    public static final class_2960 DISPLAY_STATUS_PACKET = TheBoysMod.id("harper_display_status");
    public static final class_2960 MOB_DISPLAY_STATUS_PACKET = TheBoysMod.id("harper_mob_display_status");
    public static final class_2960 TARGET_ELIGIBILITY_PACKET = TheBoysMod.id("harper_target_eligibility");
    /**
     * State byte shared by both display packets: a running copy, a copy within its fade window, or
     * nothing to show.
     */
    public static final byte DISPLAY_ACTIVE = 0;
    public static final byte DISPLAY_EXPIRED = 1;
    public static final byte DISPLAY_CLEAR = 2;

    private HarperNetworking() {
    }

    public static void sendStatus(class_3222 player, Power copied, int remainingTicks, int cooldownTicks) {
        class_2540 buffer = PacketByteBufs.create();
        // Field order is flag, optional power id, remaining ticks, then cooldown ticks. The id is
        // written only when the flag is true, so a reader must branch on it.
        buffer.writeBoolean(copied != null);
        if (copied != null) buffer.method_10812(copied.getId());
        // Negative tick counts are sent as 0.
        buffer.method_10804(Math.max(0, remainingTicks));
        buffer.method_10804(Math.max(0, cooldownTicks));
        ServerPlayNetworking.send(player, STATUS_PACKET, buffer);
    }

    public static void sendTargetEligibility(class_3222 player, boolean eligible) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(eligible);
        ServerPlayNetworking.send(player, TARGET_ELIGIBILITY_PACKET, buffer);
    }

    public static void sendDisplayStatus(class_3222 viewer, UUID ownerUuid, byte state,
                                         long expiresAt, long fadeUntil) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(ownerUuid);
        buffer.writeByte(state);
        // Times are clamped, so an unset or negative deadline is sent as 0.
        buffer.writeLong(Math.max(0L, expiresAt));
        buffer.writeLong(Math.max(0L, fadeUntil));
        ServerPlayNetworking.send(viewer, DISPLAY_STATUS_PACKET, buffer);
    }

    public static void broadcastDisplayStatus(class_3222 owner, byte state,
                                              long expiresAt, long fadeUntil) {
        // Without a server there is no player list, so nothing is sent.
        if (owner.method_5682() == null) return;
        for (class_3222 viewer : owner.method_5682().method_3760().method_14571()) {
            sendDisplayStatus(viewer, owner.method_5667(), state, expiresAt, fadeUntil);
        }
    }

    public static void sendMobDisplayStatus(class_3222 viewer, int entityId, byte state,
                                            long expiresAt, long fadeUntil) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(entityId);
        buffer.writeByte(state);
        buffer.writeLong(Math.max(0L, expiresAt));
        buffer.writeLong(Math.max(0L, fadeUntil));
        ServerPlayNetworking.send(viewer, MOB_DISPLAY_STATUS_PACKET, buffer);
    }

    public static void broadcastMobDisplayStatus(class_1308 owner, byte state,
                                                 long expiresAt, long fadeUntil) {
        // Only players tracking the mob receive it, unlike the player broadcast, which reaches
        // every online player.
        for (class_3222 viewer : PlayerLookup.tracking(owner)) {
            sendMobDisplayStatus(viewer, owner.method_5628(), state, expiresAt, fadeUntil);
        }
    }
}
