/*
 * Defines three translucent ability layers that share one colour program and one target phase, and
 * hands those two shared pieces to BeamRenderLayers through package-level accessors so beam
 * materials resolve the same shader and target. The program is a supplier evaluated at draw time,
 * so it falls back to the game renderer's shader until AbilityBloom's registration callback passes
 * the loaded ability_color shader to setAbilityColorShader; from then on every layer picks it up.
 * The target phase calls bindMainFramebuffer on both of its callbacks.
 */
package lorvalin.compoundv.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4668;
import net.minecraft.class_5944;
import net.minecraft.class_757;

/**
 * Dedicated translucent material layers for ability effects.
 *
 * <p>All layers draw through a target phase that makes the Minecraft main framebuffer active
 * and matches the viewport to it, unless a shader pack is in use.
 */
@Environment(EnvType.CLIENT)
public final class AbilityRenderLayers extends class_4668 {
	/**
	 * Written only by setAbilityColorShader and null until the shader registration callback has
	 * run, so draws before that use the fallback.
	 */
	private static class_5944 abilityColorShader;
	// Resolved on every draw rather than cached: the registered shader, or the game renderer's until it is set.
	private static final class_4668.class_5942 ABILITY_COLOR_PROGRAM = new class_4668.class_5942(
			() -> abilityColorShader != null ? abilityColorShader : class_757.method_34540());

	/**
	 * The same method is passed as both callbacks, so the binding happens whether the phase is
	 * being set up or torn down.
	 */
	private static final class_4668.class_4678 EXPLICIT_MAIN_TARGET = new class_4668.class_4678("compoundv_explicit_main_target",
			AbilityRenderLayers::bindMainFramebuffer, AbilityRenderLayers::bindMainFramebuffer);

	/**
	 * Unlike the other two layers, lightning passes field_21349 to method_23616 and sets no
	 * method_23603 phase; the three layers also differ in their numeric size argument (256, 512,
	 * 1024).
	 */
	private static final class_1921 MAIN_LIGHTNING = class_1921.method_24049(
			"compoundv_ability_lightning",
			class_290.field_1576,
			class_293.class_5596.field_27382,
			256,
			false,
			true,
				class_1921.class_4688.method_23598()
						.method_34578(ABILITY_COLOR_PROGRAM)
						.method_23616(field_21349)
						.method_23615(field_21367)
						.method_23610(EXPLICIT_MAIN_TARGET)
						.method_23617(false));

	private static final class_1921 EXPLOSION_SHELL = class_1921.method_24049(
			"compoundv_explosion_shell",
			class_290.field_1576,
			class_293.class_5596.field_27382,
			512,
			false,
			true,
			class_1921.class_4688.method_23598()
					.method_34578(ABILITY_COLOR_PROGRAM)
					.method_23615(field_21370)
					.method_23603(field_21345)
					.method_23616(field_21350)
					.method_23610(EXPLICIT_MAIN_TARGET)
					.method_23617(false));

	/**
	 * Identical to EXPLOSION_SHELL apart from field_21367 in place of field_21370 and a larger
	 * size argument.
	 */
	private static final class_1921 AERODYNAMIC_GLOW = class_1921.method_24049(
			"compoundv_aerodynamic_glow",
			class_290.field_1576,
			class_293.class_5596.field_27382,
			1024,
			false,
			true,
				class_1921.class_4688.method_23598()
						.method_34578(ABILITY_COLOR_PROGRAM)
						.method_23615(field_21367)
						.method_23603(field_21345)
						.method_23616(field_21350)
						.method_23610(EXPLICIT_MAIN_TARGET)
						.method_23617(false));

	/**
	 * The class is never instantiated; extending class_4668 only lets the builders above name its
	 * inherited field_ constants unqualified, and the no-op callbacks satisfy the superclass
	 * constructor.
	 */
	private AbilityRenderLayers() {
		super("compoundv_ability_render_layers", () -> {}, () -> {});
	}

	public static class_1921 lightning() {
		return MAIN_LIGHTNING;
	}

	public static class_1921 explosionShell() {
		return EXPLOSION_SHELL;
	}

	public static class_1921 aerodynamicGlow() {
		return AERODYNAMIC_GLOW;
	}

	/**
	 * Once set, the next draw of any layer using ABILITY_COLOR_PROGRAM, including the beam layers,
	 * switches to this shader.
	 */
	static void setAbilityColorShader(class_5944 shader) {
		abilityColorShader = shader;
	}

	static class_4668.class_5942 abilityColorProgram() {
		return ABILITY_COLOR_PROGRAM;
	}

	static class_4668.class_4678 explicitMainTarget() {
		return EXPLICIT_MAIN_TARGET;
	}

	static void bindMainFramebuffer() {
		// With a shader pack active this does nothing, leaving whatever target is currently bound.
		if (ShaderPackCompatibility.isShaderPackInUse()) {
			return;
		}
		class_310 client = class_310.method_1551();
		client.method_1522().method_1235(true);
		// The viewport starts at the origin and spans the full size reported by method_22683, so
		// it matches the framebuffer bound just above.
		RenderSystem.viewport(0, 0, client.method_22683().method_4489(), client.method_22683().method_4506());
	}
}
