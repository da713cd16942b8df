/*
 * Serialises the world's time fields into three server-to-client packets. sendSnapshot writes the
 * full SNAPSHOT for one player, with the server tick, each field's timing values and the player's
 * cooldown. It then sends VISUAL_SNAPSHOT and MOB_VISUAL_SNAPSHOT, both built from the same field
 * collection, and broadcastSnapshot repeats this for every player in a world. The three layouts
 * order sourceId, ownerUuid and type differently, so each reader must follow its own channel's
 * order.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.TheBoysMod;

import java.util.Collection;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class SandevistanNetworking {
    public static final class_2960 SNAPSHOT = TheBoysMod.id("sandevistan_snapshot");
    public static final class_2960 VISUAL_SNAPSHOT = TheBoysMod.id("time_field_visual_snapshot");
    public static final class_2960 MOB_VISUAL_SNAPSHOT = TheBoysMod.id("time_field_mob_visual_snapshot");

    private SandevistanNetworking() {}

    public static void broadcastSnapshot(class_3218 world) {
        for (class_3222 player : PlayerLookup.world(world)) sendSnapshot(player);
        broadcastMobVisualSnapshot(world);
    }

    /** Sends every field of the world, tagged with its owner's entity id, to the world's players. */
    public static void broadcastMobVisualSnapshot(class_3218 world) {
        // The field collection is fetched once and reused for every receiver, while owner entity
        // ids are resolved again for each receiver.
        Collection<SandevistanManager.TimeField> mobFields = SandevistanManager.fieldsIn(world.method_27983());
        for (class_3222 receiver : PlayerLookup.world(world)) sendMobVisualSnapshot(receiver, world, mobFields);
    }

    public static void sendSnapshot(class_3222 player) {
        class_2540 buffer = PacketByteBufs.create();
        // The packet opens with SandevistanManager.serverTicks() and then the field count, and a
        // reader must consume both before the per-field records.
        buffer.writeLong(SandevistanManager.serverTicks());
        Collection<SandevistanManager.TimeField> fields = SandevistanManager.fieldsIn(player.method_51469().method_27983());
        buffer.method_10804(fields.size());
        for (SandevistanManager.TimeField field : fields) {
            buffer.method_10797(field.sourceId());
            // type and preset go out as single bytes taken from their enum ordinal and networkId,
            // so reordering either enum changes the wire values.
            buffer.writeByte(field.type().ordinal());
            buffer.method_10797(field.ownerUuid());
            buffer.writeDouble(field.centerX());
            buffer.writeDouble(field.centerY());
            buffer.writeDouble(field.centerZ());
            buffer.writeDouble(field.radius());
            buffer.writeBoolean(field.limitedHeight());
            // writeByte keeps only the low eight bits of slowdownPercent.
            buffer.writeByte(field.slowdownPercent());
            buffer.writeLong(field.clockOriginTick());
            // Expiry comes from SandevistanManager.expiresAt rather than from the field itself.
            buffer.writeLong(SandevistanManager.expiresAt(field));
            buffer.writeByte(field.preset().networkId());
        }
        // The player's own cooldown follows the field list and is looked up by the player's
        // method_5667 value.
        buffer.writeLong(SandevistanManager.cooldownUntil(player.method_5667()));
        ServerPlayNetworking.send(player, SNAPSHOT, buffer);
        // Both follow-up packets reuse fields, so all three describe the same collection.
        sendVisualSnapshot(player, fields);
        sendMobVisualSnapshot(player, player.method_51469(), fields);
    }

    private static void sendMobVisualSnapshot(class_3222 receiver, class_3218 world,
            Collection<SandevistanManager.TimeField> fields) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(fields.size());
        for (SandevistanManager.TimeField field : fields) {
            // Per-field layout here is sourceId, owner entity id, ownerUuid, type byte, center,
            // radius, limitedHeight and preset byte. No slowdown, clock or expiry values are sent.
            EntityOwner owner = entityOwner(world, field.ownerUuid());
            buffer.method_10797(field.sourceId());
            buffer.method_10804(owner.entityId());
            buffer.method_10797(field.ownerUuid());
            buffer.writeByte(field.type().ordinal());
            buffer.writeDouble(field.centerX());
            buffer.writeDouble(field.centerY());
            buffer.writeDouble(field.centerZ());
            buffer.writeDouble(field.radius());
            buffer.writeBoolean(field.limitedHeight());
            buffer.writeByte(field.preset().networkId());
        }
        ServerPlayNetworking.send(receiver, MOB_VISUAL_SNAPSHOT, buffer);
    }

    private static void sendVisualSnapshot(class_3222 receiver, Collection<SandevistanManager.TimeField> fields) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(fields.size());
        for (SandevistanManager.TimeField field : fields) {
            // This is the mob layout without the entity id, so ownerUuid still comes before type.
            buffer.method_10797(field.sourceId());
            buffer.method_10797(field.ownerUuid());
            buffer.writeByte(field.type().ordinal());
            buffer.writeDouble(field.centerX());
            buffer.writeDouble(field.centerY());
            buffer.writeDouble(field.centerZ());
            buffer.writeDouble(field.radius());
            buffer.writeBoolean(field.limitedHeight());
            buffer.writeByte(field.preset().networkId());
        }
        ServerPlayNetworking.send(receiver, VISUAL_SNAPSHOT, buffer);
    }

    /** Owners that are not loaded living entities get entity id -1. */
    private static EntityOwner entityOwner(class_3218 world, UUID ownerUuid) {
        class_1297 owner = world.method_14190(ownerUuid);
        return owner instanceof class_1309 living ? new EntityOwner(living.method_5628()) : new EntityOwner(-1);
    }

    private record EntityOwner(int entityId) {}
}
