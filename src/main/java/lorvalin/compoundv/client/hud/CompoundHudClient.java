/*
 * Registers the HUD pieces at startup and draws each visible registered element every frame.
 * Nothing is drawn while the HUD editor screen is open. Each element's stored layout fractions are
 * turned into pixel bounds before its runtime renderer is called.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class CompoundHudClient {

	private CompoundHudClient() {
	}

	public static void register() {
		HudElementRegistry.registerDefaults();
		HudLayoutStore.initialize();
		ChargeProgressHud.register();
		ResourceHud.register();
		AbilityControlsHud.register();
		HudRenderCallback.EVENT.register(CompoundHudClient::renderRuntime);
	}

	public static boolean isEditing() {
		class_310 client = class_310.method_1551();
		return client != null && client.field_1755 instanceof CompoundHudEditorScreen;
	}

	private static void renderRuntime(class_332 context, float tickDelta) {
		if (isEditing()) {
			return;
		}
		class_310 client = class_310.method_1551();
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			HudElementDefinition.Renderer renderer = definition.runtimeRenderer();
			HudElementLayout layout = HudLayoutStore.get(definition.id());
			// Elements with no runtime renderer, no stored layout or a hidden layout are skipped.
			// Bounds are rebuilt every frame from the context's current size, so layouts follow
			// screen size changes.
			if (renderer == null || layout == null || !layout.visible()) {
				continue;
			}
			HudElementDefinition.Bounds bounds = HudLayoutStore.toBounds(
				definition.id(),
				layout,
				context.method_51421(),
				context.method_51443());
			renderer.render(context, new HudElementDefinition.RenderContext(
				client,
				tickDelta,
				false,
				false,
				layout), bounds);
		}
	}
}
