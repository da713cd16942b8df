/*
 * Tracks, on the client, which phantom entities are attached to which owner player, and each end
 * of client tick moves every tracked phantom to a pose derived from that owner. attach and detach
 * maintain the map by UUID, and the position packet stores the server's latest pose for a phantom
 * already in the map. During the tick, if the owner player can be found locally,
 * NecromancerPhantomTransform.compute is called twice on the owner's state to build a previous and
 * a current pose. If the owner can't be found, the stored server pose is used for both. The map is
 * emptied on disconnect and whenever client.field_1687 is null.
 */
package lorvalin.compoundv.client.necromancer;

import lorvalin.compoundv.necromancer.NecromancerNetworking;
import lorvalin.compoundv.necromancer.NecromancerPhantomTransform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class NecromancerPhantomAttachmentClient {
   // Keyed by the phantom's entity id.
   private static final Map<Integer, AttachmentTransform> ATTACHMENTS = new HashMap<>();

   private NecromancerPhantomAttachmentClient() {
   }

   public static void register() {
      ClientTickEvents.END_CLIENT_TICK.register(NecromancerPhantomAttachmentClient::tick);
      // Entity ids belong to one session, so clearing here stops old entries from matching
      // unrelated entities after reconnecting.
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
      ClientPlayNetworking.registerGlobalReceiver(
         NecromancerNetworking.PHANTOM_POSITION_PACKET, (client, handler, buffer, responseSender) -> {
            // The read order must match the server's write order: owner id, phantom id, three
            // doubles, yaw, pitch. receivePosition takes phantomId before ownerId, which is the
            // reverse of that order.
            int ownerId = buffer.method_10816();
            int phantomId = buffer.method_10816();
            class_243 position = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float yaw = buffer.readFloat();
            float pitch = buffer.readFloat();
            // Any packet for a phantom id that is not in the map is dropped inside
            // receivePosition.
            client.execute(() -> receivePosition(phantomId, ownerId, position, yaw, pitch));
         }
      );
   }

   /**
    * Re-attaching an existing id swaps only the UUIDs and keeps its cached ownerId and server
    * pose. A new entry starts at ownerId -1, position class_243.field_1353, yaw 0 and pitch 90.
    */
   public static void attach(UUID ownerUuid, UUID phantomUuid, int phantomId) {
      AttachmentTransform transform = ATTACHMENTS.get(phantomId);
      if (transform == null) {
         ATTACHMENTS.put(phantomId, new AttachmentTransform(ownerUuid, phantomUuid));
      } else {
         transform.ownerUuid = ownerUuid;
         transform.phantomUuid = phantomUuid;
      }
   }

   public static void detach(UUID ownerUuid) {
      // Removes every entry with this owner UUID, however many phantoms it has.
      ATTACHMENTS.values().removeIf(transform -> transform.ownerUuid.equals(ownerUuid));
   }

   public static boolean isAttached(int entityId) {
      // Checks only the id, not the stored phantom UUID that tick compares.
      return ATTACHMENTS.containsKey(entityId);
   }

   public static void clear() {
      ATTACHMENTS.clear();
   }

   private static void receivePosition(int phantomId, int ownerId, class_243 position, float yaw, float pitch) {
      AttachmentTransform transform = ATTACHMENTS.get(phantomId);
      if (transform != null) {
         // The packet's owner id becomes the cached id, but resolveOwner still confirms the UUID
         // before using it.
         transform.ownerId = ownerId;
         transform.serverPosition = position;
         transform.serverYaw = yaw;
         transform.serverPitch = pitch;
      }
   }

   private static void tick(class_310 client) {
      if (client.field_1687 == null) {
         clear();
      } else {
         for (Map.Entry<Integer, AttachmentTransform> entry : ATTACHMENTS.entrySet()) {
            AttachmentTransform transform = entry.getValue();
            class_1297 phantom = client.field_1687.method_8469(entry.getKey());
            // The UUID check skips an entry whose id now belongs to another entity. The entry
            // stays in the map rather than being removed.
            if (phantom != null && phantom.method_5667().equals(transform.phantomUuid)) {
               class_742 owner = resolveOwner(client, transform);
               // Fall back to the last server-sent transform when the owner is not loaded locally.
               class_243 previousPosition = transform.serverPosition;
               class_243 currentPosition = transform.serverPosition;
               float previousYaw = transform.serverYaw;
               float currentYaw = transform.serverYaw;
               float previousPitch = transform.serverPitch;
               float currentPitch = transform.serverPitch;
               if (owner != null) {
                  // One gliding flag goes into both compute calls so the previous and current
                  // poses use the same mode.
                  boolean gliding = owner.method_6128();
                  // The previous pose uses the owner's field_6014/field_6036/field_5969 and
                  // field_6220/field_6004. The current pose uses method_19538, field_6283 and
                  // method_36455. Both take the same method_18798 velocity.
                  NecromancerPhantomTransform.Transform previousTransform = NecromancerPhantomTransform.compute(
                     new class_243(owner.field_6014, owner.field_6036, owner.field_5969),
                     owner.field_6220,
                     owner.field_6004,
                     owner.method_18798(),
                     gliding
                  );
                  NecromancerPhantomTransform.Transform currentTransform = NecromancerPhantomTransform.compute(
                     owner.method_19538(), owner.field_6283, owner.method_36455(), owner.method_18798(), gliding
                  );
                  previousPosition = previousTransform.position();
                  currentPosition = currentTransform.position();
                  previousYaw = previousTransform.yaw();
                  currentYaw = currentTransform.yaw();
                  previousPitch = previousTransform.pitch();
                  currentPitch = currentTransform.pitch();
               }

               // Without an owner, previous equals current, so the phantom stays fixed at the last
               // server pose.
               applyTransform(phantom, previousPosition, currentPosition, previousYaw, currentYaw, previousPitch, currentPitch);
            }
         }
      }
   }

   private static class_742 resolveOwner(class_310 client, AttachmentTransform transform) {
      // An ownerId of -1 skips this lookup. A cached id is trusted only if it still resolves to a
      // class_742 with the owner's UUID.
      if (transform.ownerId >= 0) {
         class_1297 owner = client.field_1687.method_8469(transform.ownerId);
         if (owner instanceof class_742 player && player.method_5667().equals(transform.ownerUuid)) {
            return player;
         }
      }

      // This linear scan runs only when the cached id fails. It caches the id of the match so
      // later ticks take the fast path. It returns null if no player matches, which triggers the
      // server-pose fallback.
      for (class_742 player : client.field_1687.method_18456()) {
         if (player.method_5667().equals(transform.ownerUuid)) {
            transform.ownerId = player.method_5628();
            return player;
         }
      }

      return null;
   }

   private static void applyTransform(
      class_1297 phantom, class_243 previousPosition, class_243 currentPosition, float previousYaw, float currentYaw, float previousPitch, float currentPitch
   ) {
      // Current values go through the setters first, then the previous values are written straight
      // into the fields, so both halves of the pair come from the computed poses.
      phantom.method_33574(currentPosition);
      phantom.field_6014 = previousPosition.field_1352;
      phantom.field_6036 = previousPosition.field_1351;
      phantom.field_5969 = previousPosition.field_1350;
      phantom.method_36456(currentYaw);
      phantom.field_5982 = previousYaw;
      phantom.method_36457(currentPitch);
      phantom.field_6004 = previousPitch;
      // Velocity is set to class_243.field_1353, the same constant used as the default
      // serverPosition.
      phantom.method_18799(class_243.field_1353);
      // For class_1309 phantoms, two more yaw pairs are set: field_6220/field_6259 get previousYaw
      // and field_6283/field_6241 get currentYaw.
      if (phantom instanceof class_1309 living) {
         living.field_6220 = previousYaw;
         living.field_6283 = currentYaw;
         living.field_6259 = previousYaw;
         living.field_6241 = currentYaw;
      }
   }

   @Environment(EnvType.CLIENT)
   private static final class AttachmentTransform {
      private UUID ownerUuid;
      private UUID phantomUuid;
      private int ownerId = -1;
      private class_243 serverPosition = class_243.field_1353;
      private float serverYaw;
      /**
       * Used as the pitch until the first position packet arrives.
       */
      private float serverPitch = 90.0F;

      private AttachmentTransform(UUID ownerUuid, UUID phantomUuid) {
         this.ownerUuid = ownerUuid;
         this.phantomUuid = phantomUuid;
      }
   }
}
