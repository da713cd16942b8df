/*
 * Pushes each entity's size state from the server to clients whenever it may be out of date. That
 * happens on a size change, when a player starts tracking an entity, on join, on a world change,
 * and after respawn, where COPY_FROM first carries the old player's state over. Every packet goes
 * through send on the SYNC channel. It carries the entity's network id, current scale, target
 * scale and profile identifier in that fixed order.
 */
package lorvalin.compoundv.size;

import lorvalin.compoundv.TheBoysMod;

import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class EntitySizeNetworking {
	public static final class_2960 SYNC = TheBoysMod.id("entity_size_sync");

	private EntitySizeNetworking() {
	}

	public static void register() {
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> EntitySizeManager.copy(oldPlayer, newPlayer));
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> broadcast(newPlayer));
		EntityTrackingEvents.START_TRACKING.register((tracked, viewer) -> send(viewer, tracked));
		// server.execute queues the world scan as a server task instead of running it inside the
		// connection callback.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> synchronizeWorld(handler.field_14140)));
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> synchronizeWorld(player));
	}

	/**
	 * The player's own state is always sent, even at the default size. Other entities in the same
	 * world are sent only when their state is not the default, because a client with no packet
	 * already assumes the default.
	 */
	private static void synchronizeWorld(class_3222 player) {
		send(player, player);
		for (class_1297 entity : player.method_51469().method_27909()) {
			EntitySizeState state = EntitySizeManager.state(entity);
			if (entity != player && state != null && !state.isDefault()) {
				send(player, entity);
			}
		}
	}

	public static void broadcast(class_1297 entity) {
		if (entity.method_37908().method_8608()) {
			return;
		}
		// The set removes duplicates and keeps order. A server player is added explicitly so it
		// also receives its own size, and if it was already in the tracking list it is still sent
		// only once.
		Set<class_3222> viewers = new LinkedHashSet<>(PlayerLookup.tracking(entity));
		if (entity instanceof class_3222 player) {
			viewers.add(player);
		}
		for (class_3222 viewer : viewers) {
			send(viewer, entity);
		}
	}

	/**
	 * Entities without size state are ignored. The receiver must read the fields in exactly the
	 * order they are written below.
	 */
	private static void send(class_3222 viewer, class_1297 entity) {
		EntitySizeState state = EntitySizeManager.state(entity);
		if (state == null) {
			return;
		}
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(entity.method_5628());
		buffer.writeFloat(state.currentScale());
		buffer.writeFloat(state.targetScale());
		buffer.method_10812(state.profile().id());
		ServerPlayNetworking.send(viewer, SYNC, buffer);
	}
}
