/*
 * Tracks entities the server reports as held and moves them on the client every tick so they
 * follow their holder smoothly. HELD_POSITION packets create or refresh a transform keyed by the
 * held entity id, RELEASED packets or a three-tick keep-alive timeout remove it, and the tick loop
 * writes each entity's previous and current positions so rendering can interpolate between them.
 * Unless the server marks a position as authoritative, the visible position is predicted locally
 * from the holder through GrabHoldGeometry, while the server position is still pushed to the
 * entity on every tick. Other code asks through isHeld, heldTarget and renderHeldBlockPosition.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.strength.GrabHoldGeometry;
import lorvalin.compoundv.strength.GrabPositionNetworking;
import lorvalin.compoundv.strength.GrabbedBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;

@Environment(EnvType.CLIENT)
public final class GrabPositionClient {
    /**
     * One transform per held entity id; the holder's id is stored inside the transform, not in the
     * key.
     */
    private static final Map<Integer, HeldTransform> HELD_TRANSFORMS = new HashMap<>();

    private GrabPositionClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // An explicit iterator is used so expired entries can be removed while looping.
            var iterator = HELD_TRANSFORMS.entrySet().iterator();
            while (iterator.hasNext()) {
                var next = iterator.next();
                HeldTransform transform = next.getValue();
                class_1297 holdable = client.field_1687 == null ? null : client.field_1687.method_8469(next.getKey());
                // snap sets the counter to 3, so without a new packet the entry lives through two
                // ticks (2, then 1) and is removed on the third, when remaining reaches 0.
                int remaining = transform.keepAliveTicks - 1;
                if (remaining <= 0) {
                    iterator.remove();
                    if (holdable != null) holdable.method_18382();
                    continue;
                }
                transform.keepAliveTicks = remaining;
                if (holdable != null && client.field_1687 != null) {
                    class_243 desired = transform.serverPosition;
                    // Local prediction is used only when the holder resolves to a living entity
                    // and the packet was not marked authoritative; otherwise the server position
                    // is shown.
                    if (client.field_1687
                                    .method_8469(transform.holderId)
                            instanceof class_1309 holder && !transform.authoritativePosition) {
                        desired = computeLocalGrabPosition(client, holder, holdable);
                    }
                    class_243 previous = transform.current;
                    // On the first tick of a new transform, previous is set to desired so the
                    // entity does not appear to slide in from where it was; later refreshes only
                    // clear fresh.
                    if (transform.fresh) {
                        if (!transform.initialized) {
                            previous = desired;
                            holdable.method_18382();
                            transform.initialized = true;
                        }
                        transform.fresh = false;
                    }
                    transform.previous = previous;
                    transform.current = desired;
                    // A held living entity is reset every tick to a fixed state and pose,
                    // overriding anything its own updates set.
                    if (holdable instanceof class_1309 living) {
                        living.method_5796(false);
                        living.method_18380(class_4050.field_18076);
                    }
                    /* Keep authoritative history synchronized even when local
                     * client-owned prediction renders the visible position. */
                    holdable.method_43391(
                            transform.serverPosition.field_1352, transform.serverPosition.field_1351,
                            transform.serverPosition.field_1350);
                    // Writing previous into the entity's last-tick position fields makes frame
                    // interpolation run from previous to desired.
                    holdable.field_6014 = previous.field_1352;
                    holdable.field_6036 = previous.field_1351;
                    holdable.field_5969 = previous.field_1350;
                    holdable.method_33574(desired);
                    // Motion and a float field are zeroed each tick, so the held entity does not
                    // build up movement between position writes.
                    holdable.method_18799(class_243.field_1353);
                    holdable.field_6017 = 0f;
                }
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> HELD_TRANSFORMS.clear());

        ClientPlayNetworking.registerGlobalReceiver(GrabPositionNetworking.HELD_POSITION,
                (client, handler, buffer, responseSender) -> {
                    // Packet layout: holder id, held entity id, three doubles for position, yaw
                    // and pitch floats, then the authoritative flag.
                    int holderId = buffer.method_10816();
                    int entityId = buffer.method_10816();
                    double x = buffer.readDouble();
                    double y = buffer.readDouble();
                    double z = buffer.readDouble();
                    float yaw = buffer.readFloat();
                    float pitch = buffer.readFloat();
                    boolean authoritativePosition = buffer.readBoolean();
                    // The packet is decoded on the receiving thread; the map is changed only on
                    // the client thread through execute.
                    client.execute(() -> snap(client, holderId, entityId, new class_243(x, y, z), yaw, pitch,
                            authoritativePosition));
                });

        ClientPlayNetworking.registerGlobalReceiver(GrabPositionNetworking.RELEASED,
                (client, handler, buffer, responseSender) -> {
                    int entityId = buffer.method_10816();
                    // Release is also deferred so it is ordered with snap and the tick loop on the
                    // client thread.
                    client.execute(() -> release(client, entityId));
                });
    }

    /** Returns whether the entity has an active client-side held transform. */
    public static boolean isHeld(int entityId) {
        return HELD_TRANSFORMS.containsKey(entityId);
    }

    /**
     * Linear scan over all transforms; returns the first held entity whose holder id matches and
     * that still exists and is not removed, otherwise null.
     */
    public static class_1297 heldTarget(class_1297 holder) {
        class_310 client = class_310.method_1551();
        if (holder == null || client.field_1687 == null) return null;
        for (var entry : HELD_TRANSFORMS.entrySet()) {
            if (entry.getValue().holderId != holder.method_5628()) continue;
            class_1297 target = client.field_1687.method_8469(entry.getKey());
            if (target != null && !target.method_31481()) return target;
        }
        return null;
    }

    public static class_243 renderHeldBlockPosition(GrabbedBlockEntity block, float tickDelta) {
        class_310 client = class_310.method_1551();
        HeldTransform transform = HELD_TRANSFORMS.get(block.method_5628());
        // A live transform's holder id takes priority over the id stored on the block itself.
        int holderId = transform == null ? block.getHolderId() : transform.holderId;
        class_1297 holder = client.field_1687 == null ? null : client.field_1687.method_8469(holderId);
        // Without a living holder, the block is drawn between its last-tick and current positions
        // at tickDelta instead of being placed by the hold geometry.
        if (!(holder instanceof class_1309 living) || !living.method_5805()) {
            return new class_243(block.field_6014, block.field_6036, block.field_5969)
                    .method_35590(block.method_19538(), tickDelta);
        }
        return GrabHoldGeometry.position(living, block, tickDelta);
    }

    private static void release(class_310 client, int entityId) {
        // The transform is removed before the world check, so it goes even when there is no world.
        HELD_TRANSFORMS.remove(entityId);
        if (client.field_1687 == null) return;
        class_1297 hold = client.field_1687.method_8469(entityId);
        if (hold != null) {
            if (hold instanceof GrabbedBlockEntity blockEntity) blockEntity.release();
            if (hold instanceof class_1309 living) {
                living.method_5796(false);
                living.method_18380(class_4050.field_18076);
            }
            hold.method_18382();
        }
    }

    private static void snap(class_310 client, int holderId, int entityId, class_243 position, float yaw,
            float pitch, boolean authoritativePosition) {
        // Packets for entities the client cannot find are dropped, and no transform is created for
        // them.
        if (client.field_1687 == null) return;
        class_1297 hold = client.field_1687.method_8469(entityId);
        if (hold == null) return;
        HeldTransform transform = HELD_TRANSFORMS.get(entityId);
        if (transform == null) {
            // A new transform starts with previous and current both at the entity's present
            // position; the first tick then snaps previous to the target.
            transform = new HeldTransform(holderId, hold.method_19538(), hold.method_19538(), position,
                    authoritativePosition);
            HELD_TRANSFORMS.put(entityId, transform);
            hold.method_18382();
        } else {
            // An existing transform takes the new server data and is marked fresh; its previous
            // and current positions are kept, so motion stays continuous.
            transform.serverPosition = position;
            transform.holderId = holderId;
            transform.authoritativePosition = authoritativePosition;
            transform.fresh = true;
        }
        hold.method_43391(position.field_1352, position.field_1351, position.field_1350);
        /* Three-tick timeout drops the hold if no further position update arrives. */
        transform.keepAliveTicks = 3;
    }

    private static class_243 computeLocalGrabPosition(class_310 client, class_1309 holder, class_1297 holdable) {
        if (client.field_1687 == null) return holdable.method_19538();
        // A partial tick of 1 asks for the position at the end of the tick, which matches the tick
        // loop writing current.
        return GrabHoldGeometry.position(holder, holdable, 1f);
    }

    @Environment(EnvType.CLIENT)
    private static final class HeldTransform {
        private int holderId;
        private class_243 previous;
        private class_243 current;
        private class_243 serverPosition;
        /**
         * Same starting value that snap writes on every update.
         */
        private int keepAliveTicks = 3;
        /**
         * A new transform starts fresh and not yet initialized, so its first tick goes through the
         * snap branch.
         */
        private boolean fresh = true;
        private boolean initialized;
        private boolean authoritativePosition;

        private HeldTransform(int holderId, class_243 previous, class_243 current, class_243 serverPosition,
                boolean authoritativePosition) {
            this.holderId = holderId;
            this.previous = previous;
            this.current = current;
            this.serverPosition = serverPosition;
            this.authoritativePosition = authoritativePosition;
        }

    }
}
