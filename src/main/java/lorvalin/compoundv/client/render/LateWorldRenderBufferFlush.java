/*
 * Registers a listener, only once, on Fabric's last world-render event. When the context's
 * consumers are an immediate provider, the listener draws everything still pending in them,
 * binding the main framebuffer before and after the draw. Other kinds of consumer provider are
 * left untouched.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_4597;

/** Flushes the world render context's immediate consumers at the end of world rendering. */
@Environment(EnvType.CLIENT)
public final class LateWorldRenderBufferFlush {
	private static boolean registered;

	private LateWorldRenderBufferFlush() {
	}

	public static void register() {
		// Repeated calls add no second listener, so the flush runs once per frame.
		if (registered) return;
		registered = true;
		WorldRenderEvents.LAST.register(context -> {
			class_4597 consumers = context.consumers();
			if (consumers instanceof class_4597.class_4598 immediate) {
				AbilityRenderLayers.bindMainFramebuffer();
				try {
					immediate.method_22993();
				} finally {
					// In the finally block, the main framebuffer is bound again even if drawing
					// throws.
					AbilityRenderLayers.bindMainFramebuffer();
				}
			}
		});
	}
}
