/*
 * Shows temporary outlines on players that the server flags through GLOW packets, so a player who
 * is stealthed or behind blocks can still be located. The packet receiver records each glow's
 * start and end time in GLOWS. The end-of-tick handler drops expired entries and clears them all
 * when the world changes. The last world-render pass draws every remaining glow with a fade-in and
 * fade-out alpha. renderingEntityId is set only while one outline is being submitted, so
 * isRenderingOutline can tell other rendering code which entity is in the outline pass;
 * disconnecting resets all of this state.
 */
package lorvalin.compoundv.client.hearing;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.speed.SafePlayerRenderProxy;
import lorvalin.compoundv.client.translucent.TranslucentClient;
import lorvalin.compoundv.hearing.SuperHearingNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_156;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4618;
import net.minecraft.class_742;
import net.minecraft.class_898;

@Environment(EnvType.CLIENT)
public final class SuperHearingClient {
	private static final long FADE_IN_MILLIS = 150L;
	private static final long FADE_OUT_MILLIS = 250L;
	/**
	 * Keyed by entity id; each value holds start and end times on the same millisecond clock that
	 * FADE_IN_MILLIS and FADE_OUT_MILLIS are measured against.
	 */
	private static final Map<Integer, Glow> GLOWS = new HashMap<>();

	/**
	 * Holds -1 whenever no outline draw is in progress.
	 */
	private static int renderingEntityId = -1;
	private static class_1937 lastWorld;

	private SuperHearingClient() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(SuperHearingNetworking.GLOW,
				(client, handler, buffer, sender) -> {
					// Both values are read on the network thread so the queued task only captures
					// plain ints; GLOWS itself is touched only inside client.execute.
					int entityId = buffer.method_10816();
					int durationTicks = buffer.method_10816();
					client.execute(() -> {
						long now = class_156.method_658();
						// Ticks become milliseconds at 50 each, with at least one tick: 40 ticks
						// gives 2000 ms, while 0 or a negative count gives 50 ms.
						long duration = Math.max(1, durationTicks) * 50L;
						// Refreshing an existing glow keeps its original start so the fade-in is not restarted
						Glow previous = GLOWS.get(entityId);
						long startedAt = previous == null ? now : previous.startedAt();
						GLOWS.put(entityId, new Glow(startedAt, now + duration));
					});
				});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// A new or null world makes every stored entity id meaningless, so all glows are
			// dropped.
			if (client.field_1687 != lastWorld) {
				GLOWS.clear();
				lastWorld = client.field_1687;
			}

			long now = class_156.method_658();
			// Entries whose end time is now or earlier are removed here, so render only sees live
			// glows.
			GLOWS.entrySet().removeIf(entry -> entry.getValue().endsAt() <= now);
		});

		WorldRenderEvents.LAST.register(context -> render(
				class_310.method_1551(),
				context.matrixStack(),
				context.tickDelta(),
				context.camera().method_19326()));

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			GLOWS.clear();
			SafePlayerRenderProxy.clear();
			renderingEntityId = -1;
			lastWorld = null;
		});
	}

	/**
	 * True only for the entity whose outline is being drawn inside render at this moment.
	 */
	public static boolean isRenderingOutline(class_1297 entity) {
		return entity != null && entity.method_5628() == renderingEntityId;
	}

	public static void clearGlows() {
		GLOWS.clear();
	}

	private static void render(class_310 client, class_4587 matrices, float tickDelta, class_243 camera) {
		// Nothing to draw without a world, a local player or any glow.
		if (client.field_1687 == null || client.field_1724 == null || GLOWS.isEmpty()) {
			return;
		}

		long now = class_156.method_658();
		class_4618 outlines = client.method_22940().method_23003();
		class_898 dispatcher = client.method_1561();
		boolean rendered = false;

		// Turned off for the outline loop and turned back on in the finally block, so an exception
		// while drawing still restores it.
		dispatcher.method_3948(false);
		try {
			for (Map.Entry<Integer, Glow> entry : GLOWS.entrySet()) {
				class_1297 entity = client.field_1687.method_8469(entry.getKey());
				// Ids that no longer resolve, that resolve to a non-player, or whose entity fails
				// method_5805 are skipped.
				if (!(entity instanceof class_742 source) || !entity.method_5805()) {
					continue;
				}
				// Only outline players that cannot already be seen normally
				if (!isStealthed(entity) && hasLineOfSight(client, entity)) {
					continue;
				}

				// Example: 75 ms after the start and 500 ms before the end, alpha gives 0.5, so
				// 255 × 0.5 = 127.5 rounds to 128; at the exact start the value is 0 and the entry
				// is skipped.
				int alpha = class_3532.method_15340(Math.round(255.0F * alpha(entry.getValue(), now)), 0, 255);
				if (alpha <= 0) {
					continue;
				}

				outlines.method_23286(255, 255, 255, alpha);
				// The outline is drawn from the prepared entity, position, yaw and tick delta
				// rather than the live player, with the position made relative to the camera.
				SafePlayerRenderProxy.Prepared prepared = SafePlayerRenderProxy.prepare(source, tickDelta);
				double x = prepared.position().field_1352 - camera.field_1352;
				double y = prepared.position().field_1351 - camera.field_1351;
				double z = prepared.position().field_1350 - camera.field_1350;
				// Set only around the dispatcher call so isRenderingOutline answers true for this
				// entity during its own draw and for nothing afterwards.
				renderingEntityId = entity.method_5628();
				dispatcher.method_3954(
						prepared.entity(),
						x,
						y,
						z,
						prepared.bodyYaw(),
						prepared.tickDelta(),
						matrices,
						outlines,
						dispatcher.method_23839(prepared.entity(), prepared.tickDelta()));
				renderingEntityId = -1;
				rendered = true;
			}
		} finally {
			renderingEntityId = -1;
			dispatcher.method_3948(true);
		}

		// The buffers are flushed only when at least one outline was submitted this frame.
		if (rendered) {
			client.method_22940().method_23000().method_22993();
			outlines.method_23285();
		}
	}

	/**
	 * The smaller of two ramps wins: fade-in rises from 0 to 1 over the first 150 ms, and fade-out
	 * falls from 1 to 0 over the last 250 ms. For a 200 ms glow at 100 ms, fade-in is about 0.67
	 * and fade-out is 0.4, giving 0.4.
	 */
	private static float alpha(Glow glow, long now) {
		long elapsed = Math.max(0L, now - glow.startedAt());
		long remaining = Math.max(0L, glow.endsAt() - now);
		float fadeIn = Math.min(1.0F, elapsed / (float) FADE_IN_MILLIS);
		float fadeOut = Math.min(1.0F, remaining / (float) FADE_OUT_MILLIS);
		return Math.min(fadeIn, fadeOut);
	}

	/**
	 * A player counts as hidden when method_5767 is true or when TranslucentClient or
	 * BlackNoirClient reports it.
	 */
	private static boolean isStealthed(class_1297 entity) {
		return entity.method_5767()
				|| TranslucentClient.isInvisible(entity)
				|| BlackNoirClient.isQuiet(entity);
	}

	/**
	 * Casts a block ray between the eye positions of the local player and the target, ignoring the
	 * local player; only a ray that reports no hit counts as line of sight.
	 */
	private static boolean hasLineOfSight(class_310 client, class_1297 entity) {
		class_239 hit = client.field_1687.method_17742(new class_3959(
				client.field_1724.method_33571(),
				entity.method_33571(),
				class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				client.field_1724));
		return hit.method_17783() == class_239.class_240.field_1333;
	}

	/**
	 * Both times come from class_156.method_658.
	 */
	private record Glow(long startedAt, long endsAt) {
	}
}
