package lorvalin.compoundv.client.render;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

/**
 * Registers the ability colour shader used by the lightning, explosion and aerodynamic glow
 * materials. The luminous helpers pass buffers through unchanged.
 */
@Environment(EnvType.CLIENT)
public final class AbilityBloom {
	private AbilityBloom() {}

	/**
	 * Each call adds another listener. The shader uses the same vertex format as the layers that
	 * draw with it.
	 */
	public static void register() {
		CoreShaderRegistrationCallback.EVENT.register(context -> context.register(
				TheBoysMod.id("ability_color"),
				class_290.field_1576,
				AbilityRenderLayers::setAbilityColorShader));
	}

	public static class_4588 luminous(class_4597 consumers, class_1921 layer) {
		return consumers.getBuffer(layer);
	}

	/**
	 * Returns the delegate itself, so callers share its buffers.
	 */
	public static class_4597 luminousProvider(class_4597 delegate) {
		return delegate;
	}
}
