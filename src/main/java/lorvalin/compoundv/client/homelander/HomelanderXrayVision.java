/*
 * Draws red outlines of other players within the configured x-ray range during the last
 * world-render pass, using the outline buffer so they show through blocks. HomelanderClient turns
 * it on and off each tick with setActive, and reset clears both flags on a world change or
 * disconnect. renderingOutline is true only while a player is being submitted, so
 * isRenderingOutline lets rendering hooks recognise that pass.
 */
package lorvalin.compoundv.client.homelander;

import lorvalin.compoundv.client.speed.SafePlayerRenderProxy;
import lorvalin.compoundv.laser.LaserConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4618;
import net.minecraft.class_742;
import net.minecraft.class_898;

@Environment(EnvType.CLIENT)
public final class HomelanderXrayVision {
	private static final int OUTLINE_RED = 255;
	private static final int OUTLINE_GREEN = 32;
	private static final int OUTLINE_BLUE = 32;

	private static boolean active;
	private static boolean renderingOutline;

	private HomelanderXrayVision() {
	}

	public static void register() {
		WorldRenderEvents.LAST.register(context -> render(
				class_310.method_1551(),
				context.matrixStack(),
				context.tickDelta(),
				context.camera().method_19326()));

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	public static void setActive(boolean value) {
		active = value;
	}

	public static void reset() {
		active = false;
		renderingOutline = false;
	}

	public static boolean isRenderingOutline(class_1297 entity) {
		// While the flag is set this is true for any class_742, not only the player being drawn.
		return renderingOutline && entity instanceof class_742;
	}

	private static void render(class_310 client, class_4587 matrices, float tickDelta, class_243 cameraPosition) {
		if (!active || client.field_1687 == null || client.field_1724 == null) {
			return;
		}

		// A negative range is clamped to zero, and the limit is squared to compare with
		// method_5858: a range of 32 gives 1024.
		double maxDistance = Math.max(0.0, LaserConfig.current().xrayVisionRange);
		double maxDistanceSquared = maxDistance * maxDistance;
		class_4618 outlines = client.method_22940().method_23003();
		class_898 dispatcher = client.method_1561();
		boolean rendered = false;

		// Switched off for the loop and switched back on in finally even if a draw throws.
		dispatcher.method_3948(false);
		try {
			// The local player, players failing method_5805 and players beyond the range are
			// skipped.
			for (class_742 player : client.field_1687.method_18456()) {
				if (player == client.field_1724
						|| !player.method_5805()
						|| player.method_5858(client.field_1724) > maxDistanceSquared) {
					continue;
				}

				SafePlayerRenderProxy.Prepared prepared = SafePlayerRenderProxy.prepare(player, tickDelta);
				double x = prepared.position().field_1352 - cameraPosition.field_1352;
				double y = prepared.position().field_1351 - cameraPosition.field_1351;
				double z = prepared.position().field_1350 - cameraPosition.field_1350;

				// A fixed red tint at full alpha, with no fading.
				outlines.method_23286(OUTLINE_RED, OUTLINE_GREEN, OUTLINE_BLUE, 255);
				renderingOutline = true;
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
				renderingOutline = false;
				rendered = true;
			}
		} finally {
			renderingOutline = false;
			dispatcher.method_3948(true);
		}

		// The buffers are flushed only when at least one player was drawn.
		if (rendered) {
			client.method_22940().method_23000().method_22993();
			outlines.method_23285();
		}
	}
}
